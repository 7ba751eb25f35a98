/*
 * A FreeMarker directive that writes the text parameter with a separator inserted after every len
 * characters and then renders the directive body. Parameters arrive as template models: len must
 * be a number model when given, and text and replace are read through toString.
 */
package utils.freemarker.directive;

import freemarker.core.Environment;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateNumberModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class BankAccountDirective implements TemplateDirectiveModel {
    /* (non-Javadoc)
     * @see freemarker.template.TemplateDirectiveModel#execute(freemarker.core.Environment, java.util.Map, freemarker.template.TemplateModel[], freemarker.template.TemplateDirectiveBody)
     */
    @Override
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
        Writer out = env.getOut();
        TemplateModel paramText = (TemplateModel) params.get("text");
        TemplateModel paramLen = (TemplateModel) params.get("len");
        TemplateModel paramReplace = (TemplateModel) params.get("replace");
        String text = "";
        // len defaults to 4, and a len of 0 makes the modulo below throw ArithmeticException.
        Integer len = paramLen == null ? 4 : ((TemplateNumberModel) paramLen).getAsNumber().intValue();
        String replace = paramReplace == null ? "" : paramReplace.toString();
        StringBuilder sb = new StringBuilder();
        if (paramText != null) {
            text = paramText.toString();
            // 每 len 个字符后插入一次分隔符
            for (int idx = 0; idx < text.length(); idx++) {
                sb.append(text.charAt(idx));
                // A separator follows each full group, including the last one when the length
                // divides evenly: text 12345678 with len 4 and replace - gives 1234-5678-.
                if ((idx + 1) % len == 0) {
                    sb.append(replace);
                }
            }
            out.write(sb.toString());
        } else {
            out.write("");
        }
        // A body is required, so a tag with nothing between its open and close throws, and
        // templates must put at least a space inside.
        if (body != null) {
            body.render(out);
        } else {
            throw new RuntimeException("标签内部至少要加一个空格");
        }
    }
}

/*
 * Exercises CheckUtils against session attributes and a live Redis. The captcha check reads the
 * code and its issue time from the session keys <prefix>:code and <prefix>:date. It returns null
 * on a match and a message otherwise. The error counter lives in the session, or, when the global
 * flag is true, in the given Redis key that every session shares.
 */
package utils.kaptcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.junit4.SpringRunner;

import utils.TestApplication;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
public class CheckUtilsTest {
	@Autowired
	CheckUtils checkUtils;
	@Autowired
	StringRedisTemplate stringRedisTemplate;

	@Test
	public void checksTheTypedCodeAgainstTheSessionCode() {
		MockHttpSession session = new MockHttpSession();
		// An empty entry and a wrong code each get their own message, even before any code exists
		// in the session.
		assertEquals("请输入图片验证码", checkUtils.checkCaptchaCode("login", 60000, "", session));
		assertEquals("图片验证码不正确", checkUtils.checkCaptchaCode("login", 60000, "AbC1", session));
		assertNull(checkUtils.getValidateCode("login", session));

		session.setAttribute("login:code", "AbC1");
		session.setAttribute("login:date", new Date());
		assertEquals("AbC1", checkUtils.getValidateCode("login", session));
		// abc2 differs from AbC1 in more than case, so the wrong-code message comes back.
		assertEquals("图片验证码不正确", checkUtils.checkCaptchaCode("login", 60000, "abc2", session));
		// Case and surrounding spaces are ignored, so " abc1 " matches AbC1, and null means the
		// check passed.
		assertNull(checkUtils.checkCaptchaCode("login", 60000, " abc1 ", session));

		// The code was issued two minutes ago against a 60000 ms limit, so even a correct entry
		// gets the expired message.
		session.setAttribute("login:date", new Date(System.currentTimeMillis() - 120000));
		assertEquals("图片验证码已过期", checkUtils.checkCaptchaCode("login", 60000, "abc1", session));
	}

	@Test
	public void countsErrorsInTheSession() {
		MockHttpSession session = new MockHttpSession();
		// Both marks go to the same session, so the count is 2; a fresh session reads 0.
		checkUtils.errorTimeMark("login", 5, session, false, null);
		checkUtils.errorTimeMark("login", 5, session, false, null);
		assertEquals(Integer.valueOf(2), checkUtils.getErrorTime("login", 5, session, false, null));
		assertEquals(Integer.valueOf(0), checkUtils.getErrorTime("login", 5, new MockHttpSession(), false, null));

		checkUtils.resetErrorTime("login", session, false, null);
		assertEquals(Integer.valueOf(0), checkUtils.getErrorTime("login", 5, session, false, null));
	}

	@Test
	public void sharesErrorCountsThroughRedis() throws Exception {
		String globalKey = "test:login:errortime";
		// Clears the Redis key first, because counts stored there outlive earlier runs.
		checkUtils.resetErrorTime("login", null, true, globalKey);
		// Each mark uses a new session, so only the shared Redis key can reach 2.
		checkUtils.errorTimeMark("login", 5, new MockHttpSession(), true, globalKey);
		checkUtils.errorTimeMark("login", 5, new MockHttpSession(), true, globalKey);
		assertEquals(Integer.valueOf(2), checkUtils.getErrorTime("login", 5, new MockHttpSession(), true, globalKey));

		// Forty marks on eight threads must all be counted, 2 + 40 = 42, so concurrent increments
		// on the key lose nothing.
		Executors.newFixedThreadPool(8).invokeAll(Collections.nCopies(40, Executors.callable(
				() -> checkUtils.errorTimeMark("login", 5, new MockHttpSession(), true, globalKey))));
		assertEquals(Integer.valueOf(42), checkUtils.getErrorTime("login", 5, new MockHttpSession(), true, globalKey));

		// Reset deletes the key rather than storing zero, and a read afterward gives 0.
		checkUtils.resetErrorTime("login", new MockHttpSession(), true, globalKey);
		assertFalse(stringRedisTemplate.hasKey(globalKey));
		assertEquals(Integer.valueOf(0), checkUtils.getErrorTime("login", 5, new MockHttpSession(), true, globalKey));
	}
}

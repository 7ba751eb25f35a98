/*
 * Checks picture captcha codes held in the HTTP session and keeps per-minute error counters. The
 * counters are stored either in the session or, in cluster mode, as a JSON map in Redis under
 * globalKey. errorTimeMark adds one to the current minute's bucket, getErrorTime sums the latest
 * buckets, and resetErrorTime drops the whole counter. Session keys are the type followed by
 * :code, :date or :errortime, so writers and checkers must pass the same type.
 */
package utils.kaptcha;

import com.alibaba.fastjson.JSON;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

import utils.Lang;

@Component
public class CheckUtils {
	@Autowired
	private StringRedisTemplate redisTemplate;

	public void setRedisTemplate(StringRedisTemplate redisTemplate) {
		this.redisTemplate = redisTemplate;
	}

	/**
	 * Returns null when the code passes, and otherwise returns a message for the user. The
	 * comparison ignores case and trims the input. expire is in milliseconds and is measured from
	 * the Date stored under type:date; the age check is skipped when no Date is stored there.
	 */
	public String checkCaptchaCode(String type, long expire, String code, HttpSession session) {
		Object validatecode = session.getAttribute(type + ":code");
		Object validatedate = session.getAttribute(type + ":date");
		if (Lang.isEmpty(code)) {
			return "请输入图片验证码";
		}
		if (validatecode == null) {
			return "图片验证码不正确";
		}
		if (!(validatecode.toString().toLowerCase().equals(code.trim().toLowerCase()))) {
			return "图片验证码不正确";
		}
		if (validatedate != null && validatedate instanceof Date) {
			Date checkDate = (Date) validatedate;
			long elapsed = System.currentTimeMillis() - checkDate.getTime();
			if (expire < elapsed) {
				return "图片验证码已过期";
			}
		}
		return null;
	}

	/**
	 * 错误次数计数器生成，按分钟记录错误次数
	 * 
	 * @param type
	 *            计数器名称
	 * @param maxTimeWindow
	 *            错误限制时间窗口大小（以分钟为单位）
	 */
	public void errorTimeMark(String type, Integer maxTimeWindow, HttpSession session, boolean clusterFlag, String globalKey) {
		Object errorTime = null;
		if (clusterFlag) {
			// One mark at a time reads and writes the shared counters, so no concurrent mark is lost;
			// the lock key expires after 5 seconds should its holder fail.
			while (!redisTemplate.opsForValue().setIfAbsent(globalKey + ":lock", "", 5, TimeUnit.SECONDS)) {
				Thread.yield();
			}
			String mapStr = redisTemplate.boundValueOps(globalKey).get();
			// Any result here that is not a Map leads to a fresh map below.
			errorTime = JSON.parseObject(mapStr, HashMap.class);
		} else {
			errorTime = session.getAttribute(type + ":errortime");
		}
		Map map = null;
		if (errorTime != null && errorTime instanceof Map) {
			map = (Map) errorTime;
		} else {
			map = Lang.newLRUMap(maxTimeWindow);
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// Keys are the current time truncated to the minute, as Date.toString prints it, so every
		// mark within one minute lands in the same bucket; getErrorTime builds its keys the same
		// way.
		String key = calendar.getTime().toString();
		Object times = map.get(key);
		// A bucket holding anything other than an Integer restarts at 1.
		if (times != null && times instanceof Integer) {
			Integer i = (Integer) times;
			map.put(key, ++i);
		} else {
			map.put(key, 1);
		}
		if (clusterFlag) {
			// The map is written back with a 24-hour expiry before the lock is deleted, so the
			// next lock holder reads this mark.
			redisTemplate.boundValueOps(globalKey).set(JSON.toJSONString(map), 24, TimeUnit.HOURS);
			redisTemplate.delete(globalKey + ":lock");
		} else {
			session.setAttribute(type + ":errortime", map);
		}
	}

	/**
	 * 获取当前时间前设定分钟数内的错误总次数
	 * 
	 * @param type
	 *            类型标识
	 * @param time
	 *            时间窗口大小
	 * @return 错误次数
	 */
	public Integer getErrorTime(String type, Integer time, HttpSession session, boolean clusterFlag, String globalKey) {
		Object errorTime = null;
		if (clusterFlag) {
			String mapStr = redisTemplate.boundValueOps(globalKey).get();
			errorTime = JSON.parseObject(mapStr, HashMap.class);
		} else {
			errorTime = session.getAttribute(type + ":errortime");
		}
		if (errorTime != null && errorTime instanceof Map) {
			Map<String, Integer> map = (Map<String, Integer>) errorTime;
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// 先前进一分钟，循环内逐分钟回退统计
			calendar.add(Calendar.MINUTE, 1);
			Integer sum = 0;
			for (int i = 0; i < time; i++) {
				calendar.add(Calendar.MINUTE, -1);
				String key = calendar.getTime().toString();
				if (map.get(key) != null) {
					sum = sum + map.get(key);
				}
			}
			return sum;
		} else {
			return 0;
		}
	}

	/**
	 * 重置错误次数计数器
	 * 
	 * @param type
	 *            类型
	 */
	public void resetErrorTime(String type, HttpSession session, boolean clusterFlag, String globalKey) {
		if (clusterFlag) {
			// Deleting the Redis key clears the counts for every session that shares globalKey.
			redisTemplate.delete(globalKey);
		} else {
			session.removeAttribute(type + ":errortime");
		}
	}

	/**
	 * 验证码获取
	 * 
	 * @param type
	 *            验证码类型标识
	 * @return 验证码值
	 */
	public String getValidateCode(String type, HttpSession session) {
		// Returns the stored code as text, or null when nothing is stored under type:code.
		Object validatecode = session.getAttribute(type + ":code");
		if (validatecode != null) {
			return validatecode.toString();
		} else {
			return null;
		}
	}
}

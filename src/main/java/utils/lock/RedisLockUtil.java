/*
 * Gives blocking locks over Redis keys. lock polls getLock every 200 ms until it succeeds, and
 * unlock deletes the key. getLock writes the current time as the key's value with set-if-absent. A
 * holder whose stored time is more than ten minutes old counts as expired, and the one caller that
 * wins a second set-if-absent on a ":timeOut" key deletes and retakes it. A per-thread map keeps
 * the time each thread wrote, and every key is prefixed by prefix.
 */
package utils.lock;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class RedisLockUtil {
    @Autowired
    RedisTemplate redisTemplate;
    Logger log = LoggerFactory.getLogger(getClass());
    // The time this thread stored on each key it locked; unlock deletes a key only while it still
    // holds that time.
    private final ThreadLocal<Map<String, Date>> lockTimes = ThreadLocal.withInitial(HashMap::new);

    public RedisTemplate getRedisTemplate() {
        return redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public RedisLockUtil() {
    }

    public RedisLockUtil(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    /**
     * Never returns false: it retries with no upper bound. An interrupt is printed and swallowed,
     * so the loop keeps waiting.
     */
    public Boolean lock(String key) {
        while (!getLock(key)) {
            try {

                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    private Boolean getLock(String key) {
        key = prefix + key;
        Date lockTime = new Date();
        // The time is recorded before the attempt, so a failed try leaves an entry; the next try
        // overwrites it with its own time.
        lockTimes.get().put(key, lockTime);
        //通过setNx刷新锁，lock，获取锁
        if(redisTemplate.boundValueOps(key).setIfAbsent(lockTime)){
            log.info("===============lock key=" + key);
            return true;
        }
        //判断锁的时间是否超时，超过10分钟，认为锁失效
        Date oldKeyTime=(Date)redisTemplate.opsForValue().get(key);
        if(oldKeyTime!=null){
            //当前时间
            java.util.Date now=new Date();
            Calendar calendar= Calendar.getInstance();
            calendar.setTime(oldKeyTime);
            // A value written at 12:00 gives an outTime of 12:10, so takeover is allowed only once
            // the clock passes 12:10.
            calendar.add(Calendar.MINUTE,10);
            //锁超时时间
            java.util.Date outTime=calendar.getTime();
            if(outTime.before(now)){
                //删除其他进程的锁，让自己获取锁，并返回是否获取成功
                //为了确保并发的时候，只有一个进程能删除锁，在删除前需要检测是否有一个timeout key,
                if(redisTemplate.boundValueOps(key+":timeOut").setIfAbsent(new Date())){
                    redisTemplate.delete(key);
                    // This can still return false if another caller sets the key between the
                    // delete and this set.
                    Boolean locked = redisTemplate.boundValueOps(key).setIfAbsent(lockTime);
                    // The guard key lives five seconds, so a later stale lock on the same key can
                    // be taken over again.
                    redisTemplate.expire(key+":timeOut",5,TimeUnit.SECONDS);
                    return locked;
                }
            }
        }

        return false;
    }

    public void unlock(String key) {
        key = prefix + key;
        try {

            log.info("===============unlock key=" + key);
            // A lock taken over after ten minutes holds another time and is left to its new holder.
            if (Objects.equals(lockTimes.get().remove(key), redisTemplate.opsForValue().get(key))) {
                redisTemplate.delete(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both getLock and unlock add this prefix, so changing it between a lock and its unlock points
     * unlock at a different key.
     */
    private String prefix =  "project:jicai:";

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}

/*
 * Checks RedisLockUtil against a live Redis. lock(name) holds the key project:jicai:<name>, whose
 * value is a Date, and blocks while another holder has it. A lock dated more than ten minutes back
 * is taken over, and unlock leaves a key whose value has since changed. The @After hook deletes
 * the key and its :timeOut companion so a failed test cannot leave the next one blocked.
 */
package utils.lock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.context.junit4.SpringRunner;

import utils.TestApplication;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
public class RedisLockUtilTest {
    @Autowired
    RedisLockUtil redisLockUtil;
    @Autowired
    RedisTemplate<Object, Object> redisTemplate;
    @Autowired
    RedisConnectionFactory connectionFactory;

    @After
    public void unlock() {
        redisTemplate.delete("project:jicai:test");
        redisTemplate.delete("project:jicai:test:timeOut");
    }

    @Test
    public void aSecondLockWaitsForTheUnlock() throws Exception {
        assertTrue(redisLockUtil.lock("test"));
        assertTrue(redisTemplate.hasKey("project:jicai:test"));
        // The second lock runs on another thread; after 500 ms it must still be waiting, and it
        // must return true within 5 s of the unlock.
        CompletableFuture<Boolean> second = CompletableFuture.supplyAsync(() -> redisLockUtil.lock("test"));
        Thread.sleep(500);
        assertFalse(second.isDone());

        redisLockUtil.unlock("test");
        assertTrue(second.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void aLockOlderThanTenMinutesIsTakenOver() throws Exception {
        // A lock dated 11 minutes back is past the ten-minute limit, so lock takes it over and
        // returns within a second.
        redisTemplate.opsForValue().set("project:jicai:test", new Date(System.currentTimeMillis() - 11 * 60000));
        assertTrue(CompletableFuture.supplyAsync(() -> redisLockUtil.lock("test")).get(1, TimeUnit.SECONDS));
    }

    @Test
    public void aTakeOverThatAnotherProcessWinsIsNoLock() throws Exception {
        // This template's delete puts a fresh date back under the key straight away, as if another
        // process won the takeover right after the stale lock was removed.
        RedisTemplate<Object, Object> racing = new RedisTemplate<Object, Object>() {
            @Override
            public Boolean delete(Object key) {
                Boolean deleted = super.delete(key);
                opsForValue().setIfAbsent(key, new Date());
                return deleted;
            }
        };
        racing.setConnectionFactory(connectionFactory);
        racing.afterPropertiesSet();
        redisTemplate.opsForValue().set("project:jicai:test", new Date(System.currentTimeMillis() - 11 * 60000));
        CompletableFuture<Boolean> lock = CompletableFuture.supplyAsync(() -> new RedisLockUtil(racing).lock("test"));
        Thread.sleep(500);
        // Losing the takeover race must leave lock waiting rather than report success; once the
        // test deletes the key through the plain template, the wait ends with true.
        assertFalse(lock.isDone());
        redisTemplate.delete("project:jicai:test");
        assertTrue(lock.get(1, TimeUnit.SECONDS));
    }

    @Test
    public void unlockLeavesALockThatAnotherTookOver() {
        redisLockUtil.lock("test");
        // Writing a new date replaces the value this lock set, so unlock must treat the key as
        // another holder's and keep it.
        redisTemplate.opsForValue().set("project:jicai:test", new Date());
        redisLockUtil.unlock("test");
        assertTrue(redisTemplate.hasKey("project:jicai:test"));
    }
}

/*
 * Tests Cache: eviction order, type names, counters under eight threads, the age limit, the victim
 * cache and the size and age settings. Lookups with a false second argument are expected not to
 * reach the victim cache. The plain get and peek are expected to find evicted entries there.
 */
package nxm.sys.lib;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class CacheTest {

	@Test
	public void evictsLeastRecentlyUsed(){
		// With room for two, the get of "a" makes "b" the oldest use, so putting "c" evicts "b".
		Cache cache = new Cache("SLRU", 2);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.get("a");
		cache.put("c", 3);
		assertNull(cache.get("b", false));
		assertEquals(1, cache.get("a", false));
		assertEquals(3, cache.get("c", false));
		assertEquals("SLRU", cache.getCacheTypeName());
		assertEquals(Cache.LRU, new Cache(Cache.LRU, 2, 0).getCacheType());
		try {
			// An unknown type name must throw MidasException.
			new Cache("MRU", 2);
			fail();
		} catch (MidasException e){}
	}

	@Test
	public void slruSharedByThreads() throws InterruptedException {
		// Each of the eight threads uses its own 100 keys, and each makes 100000 puts and gets.
		// That is 800000 of each in all, which the counters must show with no update lost.
		Cache cache = new Cache("SLRU", 50);
		Thread[] threads = new Thread[8];
		for (int t=0; t<threads.length; t++){
			String prefix = "t"+t+"_";
			threads[t] = new Thread(() -> {
				for (int i=0; i<100000; i++){
					cache.put(prefix+(i%100), i);
					cache.get(prefix+(i%100));
				}
			});
			threads[t].start();
		}
		// The join is bounded so a hung thread fails the test instead of blocking it.
		for (Thread t : threads) t.join(10000);
		assertEquals(800000L, cache.getStats().get("TOTAL_PUTS"));
		assertEquals(800000L, cache.getStats().get("TOTAL_GETS"));
	}

	@Test
	public void ageLimitDropsOldEntries(){
		// The age limit is 0.2 s, so after sleeping 0.3 s the entry must be gone for both get and
		// peek.
		Cache cache = new Cache("LRU", 10, 0.2);
		cache.put("a", 1);
		assertEquals(1, cache.get("a"));
		Time.sleep(0.3);
		assertNull(cache.get("a"));
		assertNull(cache.peek("a"));
	}

	@Test
	public void victimCacheReturnsAndPromotesEvicted(){
		Cache cache = new Cache("LRU", 1);
		Object value = new Object();
		cache.put("a", value);
		cache.put("b", 2);
		// With size 1, putting "b" pushed "a" out. Only the lookup that may use the victim cache
		// finds it, and assertSame demands the very same object.
		assertNull(cache.peek("a", false));
		assertSame(value, cache.peek("a"));
		assertNull(cache.get("a", false));
		// A get that hits the victim cache promotes the entry, so the later peek finds it without
		// the victim cache. One victim hit is expected to be counted.
		assertSame(value, cache.get("a"));
		assertSame(value, cache.peek("a", false));
		assertEquals(1L, cache.getStats().get("TOTAL_VICTIM_CACHE_HITS"));
	}

	@Test
	public void statsAndSettings(){
		Cache cache = new Cache("LRU", 3);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.put("c", 3);
		// Shrinking from 3 to 1 keeps only the newest entry, "c". The two get calls appear as
		// TOTAL_GETS=2 in toString.
		cache.setMaxSize(1);
		assertNull(cache.get("b", false));
		assertEquals(3, cache.get("c", false));
		assertTrue(cache.toString().startsWith("Cache: {TYPE=LRU, MAX_SIZE=1, MAX_AGE=0.0, TOTAL_PUTS=3, TOTAL_GETS=2"));

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is swapped to catch the warnings and restored in finally. Size 0 is raised to
		// 1, and an age of -1 becomes NO_AGE_LIMIT.
		System.setOut(new PrintStream(buf, true));
		try {
			cache.setMaxSize(0);
			cache.setMaxAge(-1);
		} finally {
			System.setOut(out);
		}
		assertEquals(1, cache.getMaxSize());
		assertEquals(Cache.NO_AGE_LIMIT, cache.getMaxAge(), 0);
		assertTrue(buf.toString().contains("WARNING: Cache size of 0 is too small using 1."));
		assertTrue(buf.toString().contains("WARNING: Invalid maxAge of -1.0"));
	}
}

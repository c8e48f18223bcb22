package nxm.sys.lib;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import nxm.sys.inc.InternalUseOnly;

/**
 * This class wraps a generic cache to allow for expiration of data and size limits. The cache can use an 'Age' for
 * an expiration policy, a 'Fixed size' for an eviction policy, or both.
 * <p>
 * A victim cache backed by weak references is maintained in order to deliver values to callers after they have dropped
 * out of the main cache but before they go through garbage collection.
 * </p>
 * <p>Typical usage is:
 * <pre>
 *   Cache lruCache = new Cache(Cache.LRU, 1000, timeout);</pre></p>
 *   <p>This creates a 1000 element LRU cache with the given timeout value.
 * 
 */
public final class Cache {
  ///GLOBAL CACHE SETTINGS
  public static final String cacheTypeList = "LRU,LFU,SLRU,SLFU";

  /**
   * Least Recently Used Policy.
   */
  public static final int LRU = 1;

  /**
   * Least Frequently Used Policy (NOT IMPLEMENTED).
   */
  @Deprecated
  public static final int LFU = 2;

  /**
   * Segmented Least Recently Used Policy.
   */
  public static final int SLRU = 3;

  /**
   * Segmented Least Frequently Used Policy (NOT IMPLEMENTED).
   */
  @Deprecated
  public static final int SLFU = 4;

  /**
   * Minimum Cache Size
   */
  public static final int MIN_SIZE = 1;

  /**
   * Don't age out cache records, this is the default.
   */
  public static final double NO_AGE_LIMIT = 0.0D;

  ///PRIVATE MEMBERS
  private CacheType cache    = null;
  private Map<String, TimeStampedValue> vCache = null;
  private int       maxSize  = MIN_SIZE;
  private double    maxAge   = NO_AGE_LIMIT;
  private long      statsPut    = 0;
  private long      statsGet    = 0;
  private long      statsRemove = 0;
  private long      statsClear  = 0;
  private long      statsHits   = 0;
  private long      statsVHits  = 0;
  private long      statsExp    = 0;
  private long      statsFull   = 0;

  /**
   * Constructs an LRU without an expiration policy and a given size.
   * @param size
   */
  public Cache(int size) {
    this("LRU", size, NO_AGE_LIMIT);
  }

  /**
   * Constructs a size limited cache without an expiration policy with the given cache type and size.
   * @param cacheType
   * @param size
   */
  public Cache(String cacheType,int size) {
    this(cacheType, size, NO_AGE_LIMIT);
  }

  /**
   * Constructs a cache from the given parameters. 
   *
   * @param cacheType Either LRU or SLRU.
   * @param size      The number of records for the cache.
   * @param maxAge    Set the age out values (0 is no age out policy).
   */
  public Cache(String cacheType,int size,double maxAge) {
    // LRU and SLRU must keep matching their positions in cacheTypeList, because getCacheTypeName
    // maps the number back through that list. A name outside the list gives -1, which the switch
    // rejects.
    this(Parser.find(cacheTypeList, cacheType, -1), size, maxAge);
  }

  /**
   * Constructs a cache from the given parameters.
   */
  public Cache(int cacheType,int size,double maxAge) {
    this(cacheType, size, maxAge, null);
  }

  /**
   * Constructs a cache from the given parameters. Supply an optional victim cache to avoid creating a new one.
   */
  public Cache(int cacheType,int size,double maxAge, WeakHashMap<String, TimeStampedValue> victimCache) {
    // WeakHashMap holds its keys weakly, so a victim entry can vanish once nothing else references
    // its id string. A supplied map is used as given, so caches built on it share it.
    this.vCache = victimCache != null ? victimCache : new WeakHashMap<String, TimeStampedValue>();

    // The cache must exist before the setters below, because they call cacheCleanup on it.
    switch (cacheType) {
      case Cache.LRU:
        this.cache = new LRU();
        break;
      case Cache.SLRU:
        this.cache = new SLRU();
        break;
      default:
        throw new MidasException("Cache: Invalid cache type '" + cacheType + "'.");
    }

    //NOTE:Some liberties are taken with the set methods, they could be called from within a constructor without problems 
    //The alternative is to push this to individual cases.
    this.setMaxSize(size);
    this.setMaxAge(maxAge);
  }
  ///CACHE TYPES
  private interface CacheType {

    int cacheType();

    TimeStampedValue cachePeek(String id);

    TimeStampedValue cacheGet(String id);

    void cachePut(String id, TimeStampedValue value);

    TimeStampedValue cacheRemove(String id);

    void cacheClear();

    void cacheCleanup();
  }

  private class LRU
      extends LinkedHashMap<String, TimeStampedValue>
      implements CacheType {

    private static final long serialVersionUID = 2012012200311L;

    public LRU() {
      // Access order is on, so every get moves its entry to the tail and iteration always runs
      // from least to most recently used. The capacity is always 16 here, because maxSize still
      // holds MIN_SIZE until the constructor's setters run.
      super(Math.max(maxSize, 16), 0.75f, true);
    }

    public int cacheType() {
      return Cache.LRU;
    }

    public TimeStampedValue cacheGet(String id) {
      return this.get(id);
    }

    public TimeStampedValue cacheRemove(String id) {
      return this.remove(id);
    }

    public String toString() {
      return "LRU";
    }

    /**
     * Clears this  cache
     */
    public void cacheClear() {
      this.clear();
    }

    public void cachePut(String id,TimeStampedValue value) {
      this.put(id,value);
    }

    /**
     * Looks up an entry without changing the access order.
     */
    public TimeStampedValue cachePeek(String id) {
      TimeStampedValue item = null;
      if (this.containsKey(id)) {
        // A plain get would move the entry under access order, so the entries are walked instead
        // to leave the order untouched. This costs a linear scan.
        Iterator<Map.Entry<String, TimeStampedValue>> iterator = this.entrySet().iterator();
        while (iterator.hasNext() && item == null) {
          Map.Entry<String, TimeStampedValue> entry = iterator.next();
          if (entry.getKey().equals(id)) {
            item = entry.getValue();
          }
        }
      }

      return item;
    }

    /**
     * Removes expired entries and trims the cache down to its maximum size.
     */
    public void cacheCleanup() {
      int needed = 0;
      int cleared = 0;
      // With no age policy and the size within limit, there is nothing to remove.
      if (maxAge != NO_AGE_LIMIT || (this.size() > maxSize)) {
        Iterator<Map.Entry<String, TimeStampedValue>> iterator = this.entrySet().iterator();
        while (iterator.hasNext()) {
          if (iterator.next().getValue().isExpired()) {
            iterator.remove();
            statsExp++;
          }
        }

        // After expired entries go, the eldest are trimmed first. For example, with maxSize 3 and
        // 5 live entries, the two least recently used are dropped.
        needed = this.size() - maxSize;
        if (needed > 0) {
          Iterator<Map.Entry<String, TimeStampedValue>> eldest = this.entrySet().iterator();
          while (eldest.hasNext() && (cleared < needed)) {
            eldest.next();
            eldest.remove();
            cleared++;
            statsRemove++;
          }
        }
      }
    }

    /**
     * Determines if an entry is to be removed or not. This method is used within the put methods.
     */
    @Override
    protected boolean removeEldestEntry(Map.Entry<String, TimeStampedValue> entry) {
      boolean purge;

      //DECIDE IF CLEANUP IS NEEDED...
      if (maxAge == NO_AGE_LIMIT) {
        //DON'T AGE OUT RECORDS
        purge = (this.size() > maxSize);
      } else if (entry.getValue().isExpired()) {
        //NEEDED BECAUSE THIS RECORD IS BAD
        purge = true;
      } else if (this.size() <= maxSize) {
        //CACHE IS NOT THAT BIG YET
        purge = false;
      } else {
        //IS ALREADY TOO LARGE, SCAN FOR EXPIRED RECORDS
        purge = true;
        // Removing expired records through the iterator frees room. If any went, purge stays false
        // and the eldest live entry is kept even though the map went over maxSize for this put.
        Iterator<Map.Entry<String, TimeStampedValue>> it = this.entrySet().iterator();
        while (it.hasNext()) {
          if (it.next().getValue().isExpired()) {
            it.remove();
            statsExp++;
            purge = false;
          }
        }
      }

      //RETURN TO CALLER
      if (purge) {
        statsFull++;
      }

      return purge;
    }
  }

  /**
   * This behaves like LRU, with every map operation synchronized on the map instance.
   */
  private class SLRU
      extends LRU {

    private static final long serialVersionUID = 2012012300311L;

    private SLRU() {
      super();
    }

    @Override
    public int cacheType() {
      return Cache.SLRU;
    }

    @Override
    public String toString() {
      return "SLRU";
    }

    @Override
    public synchronized void cachePut(String id, TimeStampedValue value) {
      super.cachePut(id, value);
    }

    @Override
    public synchronized void cacheClear() {
      super.cacheClear();
    }

    @Override
    public synchronized void cacheCleanup() {
      super.cacheCleanup();
    }

    @Override
    public synchronized TimeStampedValue cacheGet(String id) {
      return super.cacheGet(id);
    }

    @Override
    public synchronized TimeStampedValue cacheRemove(String id) {
      return super.cacheRemove(id);
    }

    @Override
    public synchronized TimeStampedValue cachePeek(String id) {
      return super.cachePeek(id);
    }

    @Override
    protected synchronized boolean removeEldestEntry(Map.Entry<String, TimeStampedValue> entry) {
      return super.removeEldestEntry(entry);
    }
  }

  ///CACHE VALUES
  ///WRAPPER
  @InternalUseOnly
  public class TimeStampedValue {

    private final Object value;
    private final double time;

    public TimeStampedValue(Object value) {
      this(value, Time.current());
    }

    public TimeStampedValue(Object value,double time) {
      this.value = value;
      this.time = time;
    }

    private Object getValue() {
      return value;
    }

    private double getTime() {
      return time;
    }

    private boolean isExpired() {
      // maxAge is read from the enclosing cache on every check, so changing it applies at once to
      // values already stored. For example, with time 100 and maxAge 5, the value expires once
      // Time.current() passes 105.
      return (maxAge <= NO_AGE_LIMIT) ? false : (time + maxAge < Time.current());
    }
  }

  public int getCacheType() {
    return cache.cacheType();
  }

  public String getCacheTypeName() {
    return Parser.get(cacheTypeList, getCacheType());
  }

  /**
   * Returns an object from the victim cache without updating the cache or its statistics.
   */
  public Object peek(String id) {
    // Only the victim cache is consulted, and a hit there is not promoted into the main cache.
    return getFromVCache(id, true);
  }

  public Object peek(String id,boolean useVictimCache) {
    return (useVictimCache) ? getFromVCache(id, true) : getFromCache(id, true);
  }

  public Object get(String id) {
    Object obj = getFromCache(id, false);
    return (obj != null) ? obj : getFromVCache(id, false);
  }

  public Object get(String id,boolean useVictimCache) {
    Object obj = getFromCache(id, false);
    return (obj == null && useVictimCache) ? getFromVCache(id, false) : obj;
  }

  public synchronized Object remove(String id) {
    // Peek mode is used so the removal neither reorders entries nor counts as a get. statsRemove
    // counts only entries found in the main cache.
    Object value = getFromCache(id, true);
    if (value == null) {
      value = getFromVCache(id, true);
    } else {
      statsRemove++;
    }
    cache.cacheRemove(id);
    vCache.remove(id);
    return value;
  }

  public synchronized void clear() {
    vCache.clear();
    cache.cacheClear();
    statsClear++;
  }
  ///DATA CONTROL
  /*
   * Puts the value into both the cache and the victim cache.
   */
  public synchronized void put(String id, Object value) {
    TimeStampedValue val = new TimeStampedValue(value);
    // Both maps share the same wrapper instance, so expiry is judged from one timestamp in either
    // place.
    vCache.put(id, val);
    cache.cachePut(id, val);
    statsPut++;
  }

  @Override
  public String toString() {
    return "Cache: " + this.getStats();
  }

  public Table getStats() {
    Table table = new Table();

    table.put("TYPE", this.getCacheTypeName());
    table.put("MAX_SIZE", this.getMaxSize());
    table.put("MAX_AGE", this.getMaxAge());
    table.put("TOTAL_PUTS", statsPut);
    table.put("TOTAL_GETS", statsGet);
    table.put("TOTAL_REMOVES", statsRemove);
    table.put("TOTAL_CLEARS", statsClear);
    table.put("TOTAL_HITS", statsHits);
    table.put("TOTAL_CAPACITY_DROPS", statsFull);
    table.put("TOTAL_EXPIRATION_DROPS", statsExp);
    table.put("TOTAL_VICTIM_CACHE_HITS", statsVHits);

    return table;
  }

  ///SETTINGS
  /**
   * Set the maximum number of element in the cache before they are removed.
   *
   * @param maxSize Maximum size of the cache.
   */
  public synchronized void setMaxSize(int maxSize) {
    // Sizes below MIN_SIZE are raised to it with a warning rather than rejected.
    if (maxSize < MIN_SIZE) {
      Shell.getMidasContext().warning("Cache size of " + maxSize + " is too small using " + MIN_SIZE + ".");
      maxSize = MIN_SIZE;
    }
    // Cleanup runs only when the limit actually changes, so shrinking it trims the cache at once.
    if (this.maxSize != maxSize) {
      this.maxSize = maxSize;
      this.cache.cacheCleanup();
    }
  }

  /**
   * Returns the maximum size of the cache.
   *
   * @return Maximum size of the cache.
   */
  public int getMaxSize() {
    return this.maxSize;
  }

  /**
   * Set the maximum age for a cache element before it is removed.
   *
   * @param maxAge Maximum length of time an element resides in cache.
   */
  public synchronized void setMaxAge(double maxAge) {
    // Negative ages fall back to NO_AGE_LIMIT. Zero means entries never expire.
    if (maxAge < NO_AGE_LIMIT) {
      Shell.getMidasContext().warning("Invalid maxAge of " + maxAge + " for cache using NO_AGE_LIMIT.");
      maxAge = NO_AGE_LIMIT;
    }
    if (this.maxAge != maxAge) {
      this.maxAge = maxAge;
      this.cache.cacheCleanup();
    }
  }

  /**
   * Returns the maximum age set for cache elements before they are removed.
   *
   * @return Maximum lenght of time an element resides in cache.
   */
  public double getMaxAge() {
    return this.maxAge;
  }

  ///CACHE METHODS
  private synchronized Object getFromCache(String id,boolean peekMode) {
    TimeStampedValue val = peekMode ? cache.cachePeek(id) : cache.cacheGet(id);
    Object value = null;

    if (!peekMode) {
      // A lookup counts as a hit before the expiry check, so a found but expired entry still adds
      // to statsHits.
      statsGet++;
    }
    if (val != null) {
      if (!peekMode) {
        statsHits++;
      }
      if (val.isExpired()) {
        // Only the main copy goes here. The victim copy stays until a victim lookup finds it
        // expired.
        cache.cacheRemove(id);
        statsExp++;
      } else {
        value = val.getValue();
      }
    }

    return value;
  }

  private synchronized Object getFromVCache(String id,boolean peekMode) {
    TimeStampedValue val = vCache.get(id);
    Object value = null;

    if (val != null) {
      if (val.isExpired()) {
        vCache.remove(id);
      } else {
        value = val.getValue();
        if (!peekMode) {
          // A victim hit goes back into the main cache with its original timestamp, so promotion
          // never extends its age. The put may evict another entry.
          cache.cachePut(id, val);
          statsVHits++;
        }
      }
    }

    return value;
  }
}

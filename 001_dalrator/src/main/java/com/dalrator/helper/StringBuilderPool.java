package com.dalrator.helper;

////////////////////////////////////////////////////////////////////////////////////////////
//
// Pools of StringBuilder objects.
//
////////////////////////////////////////////////////////////////////////////////////////////

public class StringBuilderPool { 

  // The size of the pool.
  public static final int POOL_SIZE = 100; 

  // The pool.
  protected static StringBuilder[] s_pool = new StringBuilder[POOL_SIZE]; 

  // The current number of items in the pool.
  protected static int s_poolCount = 0;

  /**
   * Returns an instance of the object from the pool.
   *
   * @return an instance of the object from the pool.
   */

  public synchronized static StringBuilder getInstance() { 

    // Appending the empty string leaves the builder empty, whether it is new or recycled.
    return StringBuilderPool.getInstance("");
  } 

  public synchronized static StringBuilder getInstance(StringBuilder str) { 

    // Only the text is copied; the argument builder is not pooled or changed.
    return StringBuilderPool.getInstance(str.toString());
  } 

  public static StringBuilder getInstance(String str) { 

    StringBuilder stringBuffer = null;
    
    synchronized (StringBuilderPool.class) { 

      if (s_poolCount == 0) {
        
        stringBuffer = new StringBuilder(); 
      } else { 

        // Pop from the top of the array; s_poolCount is always the number of filled slots.
        stringBuffer = s_pool[--s_poolCount]; 
        // Clearing the slot means the pool no longer holds the builder that is handed out.
        s_pool[s_poolCount] = null;
      }
      
      // Recycled builders were cut to length 0, so the result holds exactly str.
      stringBuffer.append(str);
    } 

    return stringBuffer; 
  } 

  /**
   * Resets the object and returns it to the pool.
   *
   * @param stringBuffer the StringBuilder to return to the pool.
   */

  public static void recycle(StringBuilder stringBuffer) { 

    synchronized (StringBuilderPool.class) { 

      if (stringBuffer != null) { 

        stringBuffer.setLength(0);

        // At 100 pooled builders, further ones are dropped.
        if (s_poolCount < POOL_SIZE) { 

          s_pool[s_poolCount++] = stringBuffer;
        } 
      } 
    } 
  } 
}

package com.dalrator.helper;

import java.util.ArrayList;

////////////////////////////////////////////////////////////////////////////////////////////
//
// Pools of ArrayList StringBuilder objects.
//
////////////////////////////////////////////////////////////////////////////////////////////

public class ArrayListStringBuilderPool { 

  // The size of the pool.
  public static final int POOL_SIZE = 20; 

  // The pool.
  protected static ArrayList<ArrayList<StringBuilder>> s_pool = new ArrayList<ArrayList<StringBuilder>>(); 

  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Returns an instance of the object from the pool.
  //
  // @return an instance of the object from the pool.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////

  public static ArrayList<StringBuilder> getInstance() { 

    // The class object is the lock, the same one recycle holds, so a pop and a push never overlap.
    ArrayList<StringBuilder> byteBufferList = null;
    
    synchronized (ArrayListStringBuilderPool.class) { 

      if (s_pool.size() == 0) { 

        // An empty pool makes a new list, so callers never get null.
        byteBufferList = new ArrayList<StringBuilder>(); 
      } else { 

        // Taking from the end is last in, first out and needs no shifting of the remaining lists.
        byteBufferList = s_pool.remove(s_pool.size() - 1); 
      } 
    } 

    return byteBufferList; 
  } 

  ////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Resets the object and returns it to the pool.
  //
  // @param byteBufferList the list to return to the pool.
  //
  ////////////////////////////////////////////////////////////////////////////////////////////

  public static void recycle(ArrayList<StringBuilder> byteBufferList) { 

    synchronized (ArrayListStringBuilderPool.class) { 

      // A null argument is ignored.
      if (byteBufferList != null) { 

        // Remove all nested buffers from recycled buffer list
        byteBufferList.clear();

        // Once 20 lists are held, further ones are dropped. Recycling the same list twice would
        // put it in the pool twice and later hand it to two callers.
        if (s_pool.size() < POOL_SIZE) { 

          s_pool.add(byteBufferList); 
        } 
      } 
    } 
  } 
}

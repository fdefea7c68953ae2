package com.dalrator.resmgr;

import com.dalrator.helper.StringParser;
import com.dalrator.keyboard.Keymapping;
import com.dalrator.keyboard.KeymappingKey;
import com.dalrator.keyboard.RawKeyMapping;

import java.util.Enumeration;
import java.util.HashMap;

/**
 * Maps raw key codes to HID values, either per layer with virtual keys (one-argument constructor)
 * or by raw code alone (two-argument constructor). Each constructor fills only its own table, so
 * each lookup works only on instances built by the matching constructor.
 */
public class KeyMappingResMgr extends AbstractResourceMgr
{
  /**
   * Constants
   */
  public static final String COMMA_DELIMITER = ",";
  /**
   * Tuple size after the description: layer, raw code, virtual code.
   */
  public static final int KEY_MAPPINGS_TOKENS = 3;
  public static final int NOT_FOUND = -1;
  public static final int HIDKEY_F10 = 0x43;
  public static final int HIDKEY_DELETE = 0x4c;
  public static final int HIDKEY_MOD_L_CTRL = 0xe0;
  public static final int HIDKEY_MOD_L_SHIFT = 0xe1;
  public static final int HIDKEY_MOD_L_ALT = 0xe2;
  public static final int HIDKEY_MOD_L_GUI = 0xe3;
  public static final int HIDKEY_MOD_R_CTRL = 0xe4;
  public static final int HIDKEY_MOD_R_SHIFT = 0xe5;
  public static final int HIDKEY_MOD_R_ALT = 0xe6;
  public static final int HIDKEY_MOD_R_GUI = 0xe7;
  public static final int HIDKEY_CONTEXT_MENU = 0x65;
  public static final int HIDKEY_SPECIAL_UNKNOWN = 0xff;

  
  /**
   * Used for the Keymapping keys
   * 
   * hash = layer, inner hash = (rawCode, virtualCode, layer)
   */
  protected HashMap<Integer, HashMap<KeymappingKey, Keymapping>> m_keyHash;
  
  /**
   * Used to match hid values to operating systems without there layers defined,
   * such as the unix based operating systems (Solaris and Linux)
   */
  protected HashMap<Integer, Integer> m_rawKeyHash;
  
  /**
   * Loads the passed in properties and builds the layered key mappings
   * 
   * @param propertyFileIn the property file to load
   */
  public KeyMappingResMgr(String propertyFileIn)
  {
    super(propertyFileIn);
    
    try
    {
      // parse through our properties and build out the layered key mappings
      m_keyHash = new HashMap<Integer, HashMap<KeymappingKey,Keymapping>>();
      Enumeration keys = m_resources.keys();
      while(keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        
        // get our combinations
        StringParser sp = StringParser.getInstance(getResourceString(key), COMMA_DELIMITER);
        
        // first token is a desc and not really interesting for us here
        if(sp.hasMoreTokens())
          sp.nextToken();
        
        int nTokens = sp.countTokens();
        // Value format is 'desc, layer, raw, vk[, layer, raw, vk...]'. Entries whose token count
        // after the description is not a positive multiple of 3 are skipped. For example, key 30
        // with value 'x, 1, 44, 65' stores raw 44 and vk 65 in layer 1.
        if(nTokens > 0 && nTokens % KEY_MAPPINGS_TOKENS == 0)
        {
          // convert our raw key value into an int for hashing
          int rawKey = Integer.parseInt(key);
          
          // read through all the tuples in this block
          while (sp.hasMoreTokens())
          {
            // break our tuple apart
            int layer = Integer.parseInt(sp.nextToken().trim());
            int rawCode = Integer.parseInt(sp.nextToken().trim());
            int virtualCode = Integer.parseInt(sp.nextToken().trim());
            
            Keymapping km = new Keymapping(rawKey, rawCode, virtualCode, layer);
            KeymappingKey kmk = new KeymappingKey(rawCode, virtualCode, layer);
            
            // grab our inner hash map out
            HashMap<KeymappingKey, Keymapping> innerHash = m_keyHash.get(layer);
            if(innerHash == null)
            {
              innerHash = new HashMap<KeymappingKey, Keymapping>();
              m_keyHash.put(layer, innerHash);
            }
            // A tuple repeated under another key replaces the earlier one; which wins depends on
            // hash-table order.
            innerHash.put(kmk, km);
          }
        }
        
        // recycle our parser
        sp.recycle();
      }
    }
    catch (Exception e)
    {
      // Any parse error ends the whole build, so entries not yet visited stay unloaded.
      if(s_log.isErrorLoggingEnabled())
        s_log.error(e);
    }
  }
  
  /**
   * Initializes the resources, and creates the raw code hashmap
   * 
   * @param resourceNameIn the resource file to lookup  
   * @param isUnixIn not used, just indicates if we want to use the unix hidimd hash or not
   */
  public KeyMappingResMgr(String resourceNameIn, boolean isUnixIn)
  {
    // isUnixIn is not read; only the argument count selects this constructor.
    super(resourceNameIn, null);
    
    try
    {
      // parse through our hash table and build out the possible hidimd points
      m_rawKeyHash = new HashMap<Integer, Integer>();
      Enumeration keys = m_resources.keys();
      while(keys.hasMoreElements())
      {
        // get our combinations
        String key = (String)keys.nextElement();
        StringParser sp = StringParser.getInstance(getResourceString(key), COMMA_DELIMITER);
        
        // first token is the raw code
        String tmp = sp.nextToken().trim();
            
        // convert our raw key value into an int for hashing
        int hid = Integer.parseInt(key);
        // The key is the HID value and the first token of its value is the raw code, stored
        // reversed as raw to HID. A repeated raw code keeps whichever entry comes last.
        int rawcode = Integer.parseInt(tmp);
        
        // we add the reverse value to the hash
        m_rawKeyHash.put(rawcode, hid);
        
        sp.recycle();
      }
    }
    catch (Exception e)
    {
      // A bad entry stops loading all entries after it.
      if(s_log.isErrorLoggingEnabled())
        s_log.error(e);
    }
  }
  
  /**
   * Returns the HID mapping associated with the passed in raw code,
   * virtual key and layer
   * 
   * @param rawCodeIn the raw code we're looking up
   * @param virtualKeyIn the virtualkey mapping we're looking up
   * @param layerIn the layer to reference
   * @return the mapping if found, -1 otherwise
   */
  public int getHidMapping(int rawCodeIn, int virtualKeyIn, int layerIn)
  {
    int nHid = NOT_FOUND;
    
    // get our key hash
    HashMap keyHash = (HashMap)m_keyHash.get(layerIn);
    // A layer with no entries gives NOT_FOUND.
    if(keyHash != null)
    {
      // get our key mapping
      Keymapping km = (Keymapping)keyHash.get(new KeymappingKey(rawCodeIn, virtualKeyIn, layerIn));
      if(km != null)
      { 
        nHid = km.getHidValue();
      }
    }
    
    return nHid;
  }
  
  /**
   * Returns the HID mapping associated with the passed in raw code
   * 
   * @param rawCodeIn the raw code to lookup
   * @return the mapping if found, -1 otherwise
   */
  public int getHidMapping(int rawCodeIn)
  {
    int nHid = NOT_FOUND;
    
    // find it in our raw key hash table
    Integer nHidMapping = (Integer)m_rawKeyHash.get(rawCodeIn);
    // Unknown raw codes give NOT_FOUND.
    if(nHidMapping != null)
      nHid = nHidMapping.intValue();
    
    return nHid;
  }
  
  /**
   * Returns the proper HidIMD value based on the passed in key event
   * 
   * @param krKeyIn the raw key trapped
   * @return the HidIMD value associated with the passed in key
   */
  public int getHidMapping(RawKeyMapping krKeyIn)
  {
    int hid = NOT_FOUND;
    
    // check to see if we have a key we need special treatment on
    // (raw code / virtual key pairs of the navigation and keypad keys)
    int nRaw = krKeyIn.getRawCode();
    int nVk = krKeyIn.getVirtualKey();
    // Both the raw code and the virtual key must match. These pairs take precedence over the
    // table, and any other pair falls back to the raw-code table.
    if(nRaw == 106 && nVk == 155)
      hid = 0x49;
    else if(nRaw == 97 && nVk == 36)
      hid = 0x4a;
    else if(nRaw == 99 && nVk == 33)
      hid = 0x4b;
    else if(nRaw == 107 && nVk == 127)
      hid = HIDKEY_DELETE;
    else if(nRaw == 103 && nVk == 35)
      hid = 0x4d;
    else if(nRaw == 105 && nVk == 34)
      hid = 0x4e;
    else if(nRaw == 98 && nVk == 38)
      hid = 0x52;
    else if(nRaw == 100 && nVk == 37)
      hid = 0x50;
    else if(nRaw == 104 && nVk == 40)
      hid = 0x51;
    else if(nRaw == 102 && nVk == 39)
      hid = 0x4f;
    else if(nRaw == 108 && nVk == 10)
      hid = 0x58;
    else if(nRaw == 112 && nVk == 111)
      hid = 0x54;
    else
    {
      // One time hash find for non-layered keys
      hid = getHidMapping(nRaw);
    }
      
    return hid;
  }
}

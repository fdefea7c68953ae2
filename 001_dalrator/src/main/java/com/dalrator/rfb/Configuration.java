package com.dalrator.rfb;

import com.dalrator.helper.StringBuilderPool;

import java.applet.Applet;

/**
 * Parameters form a singly linked list starting at head. Lookups walk the list and compare names
 * case-insensitively.
 */
public class Configuration {

  /********************************* Data members **********************************/

  public static VoidParameter head = null;

  /********************************* Methods Definition ********************************/

  /**
   * Set the value of a parameter by name.  Returns true if ok, false if
   * the parameter couldn't be set.
   *
   * @param  param  Name of property to set.
   * @param  value  Value of prorperty to set.
   *
   * @return True, if parameter is set.
   **/
  public static boolean setParam(String param, String value) {
    VoidParameter p = getParam(param);
    if (p == null) {
      return false;
    }
    return p.setParam(value);
  }
  /**
   * Set the value of a parameter via a "name=value" string.  Returns false
   * if the parameter couldn't be set.
   *
   * @param arg Argument string to be parsed.
   * @return True if parameter is set.
   **/
  public static boolean setParam(String arg) {
    boolean isBoolParam = false;
    // A leading "-" or "--" marks the flag form. An empty arg throws
    // StringIndexOutOfBoundsException at charAt(0), and a lone "-" throws at charAt(1).
    if (arg.charAt(0) == '-') {
      isBoolParam = true;
      if (arg.charAt(1) == '-') arg = arg.substring(2);
      else arg = arg.substring(1);
    }
    // The string is split at the first '=', so the value may itself contain '='. For example,
    // "a=b=c" sets a to "b=c".
    int eq = arg.indexOf('=');
    // Without '=', only the dashed form is accepted; it calls the no-argument setParam, and a
    // plain name returns false.
    if (eq == -1) {
      if (isBoolParam) {
        VoidParameter p = getParam(arg);
        if (p == null) {
          return false;
        }
        return p.setParam();
      } else {
        return false;
      }
    }
    return setParam(arg.substring(0, eq), arg.substring(eq+1));
  }

  /**
   * Get the VoidParameter of the parameter with the given name.
   *
   * @param  param  Name of parameter.
   *
   * @return VoidParameter of the named parameter.
   **/
  public static VoidParameter getParam(String param) {
    for (VoidParameter current = head; current != null; current = current.next) {
      // The first match wins. A null name throws NullPointerException.
      if (param.equalsIgnoreCase(current.getName()))
        return current;
    }
    return null;
  }

  /**
   * Build a convenient list of options.
   *
   * @return List of parameter description.
   **/
  public static String listParams() {
    // The pooled builder is returned only after toString has copied its contents.
    StringBuilder lString = StringBuilderPool.getInstance();
    for (VoidParameter current = head; current != null; current = current.next) {
      String defVal = current.getDefaultStr();
      String desc = current.getDescription();

      lString.append("  ");
      lString.append(current.getName());
      lString.append(" - ");
      lString.append(desc);
      lString.append(" (default=");
      lString.append(defVal);
      lString.append(")\n");
    }
    String retStr = lString.toString();
    StringBuilderPool.recycle(lString);
    return retStr;
  }

  /**
   * Read parameters from an applet.
   *
   * @param  app  Applet instance to read parameters from.
   **/
  public static void readAppletParams(Applet app) {
    for (VoidParameter current = head; current != null; current = current.next) {
      String str = app.getParameter(current.getName());
      // Parameters that the applet does not supply keep their current value. The result of
      // setParam is ignored.
      if (str != null) current.setParam(str);
    }
  }
}

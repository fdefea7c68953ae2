/*
 * Abstract named setting with a description, whose subclasses parse and report its value as
 * strings; each instance adds itself to the list that starts at Configuration.head and is linked
 * through next.
 */
package com.dalrator.rfb;

public abstract class VoidParameter {
  public VoidParameter(String name_, String description_)  {
    name = name_;
    description = description_;
    // Prepends this parameter, so the list runs from the newest parameter to the oldest.
    next = Configuration.head;
    Configuration.head = this;
  }

  public final String getName() { return name; }
  public final String getDescription() { return description; }
  public abstract boolean setParam(String  value);
  /**
   * The form that takes no value reports failure unless a subclass overrides it.
   */
  public boolean setParam() { return false; }

  public abstract String getDefaultStr();
  public abstract String getValueStr();
  public boolean isBool() { return false; }

  protected String name;
  protected String description;
  VoidParameter next;
};

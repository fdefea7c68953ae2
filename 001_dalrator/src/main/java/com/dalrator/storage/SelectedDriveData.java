/*
 * Pairs a DriveData with the string it is connected as; only that string can be replaced later,
 * while the drive is set once in the constructor.
 */
package com.dalrator.storage;

public class SelectedDriveData
{
  protected String m_deviceConnectedAs;
  protected DriveData m_drive;

  public SelectedDriveData(String deviceConnectedAs, DriveData drive)
  {
    m_deviceConnectedAs = deviceConnectedAs;
    m_drive = drive;
  }

  public String getDeviceConnectedAs()
  {
    return m_deviceConnectedAs;
  }

  public void setDeviceConnectedAs(String connectedAs) {
    m_deviceConnectedAs = connectedAs;
  }

  /**
   * Returns the DriveData given to the constructor.
   */
  public DriveData getDevice()
  {
    return m_drive;
  }
}

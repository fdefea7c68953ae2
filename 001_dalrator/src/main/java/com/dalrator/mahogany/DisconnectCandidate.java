/*
 * Holds one connected user's id, name, user type and a flag for whether that user is this client.
 * The constructor sets all four values, and the getters only read them back.
 */
package com.dalrator.mahogany;

/**
 * One row of the disconnect-session table: a connected user.
 */
public class DisconnectCandidate
{
    protected byte    m_id;
    protected String  m_name;
    protected String  m_userType;
    protected boolean m_isSelf;

    public DisconnectCandidate( byte id, String name, String userType, boolean isSelf )
    {
        m_id = id;
        m_name = name;
        m_userType = userType;
        m_isSelf = isSelf;
    }

    public byte getId()          { return m_id; }
    public String getName()      { return m_name; }
    public String getUserType()  { return m_userType; }
    public boolean isSelf()      { return m_isSelf; }
}

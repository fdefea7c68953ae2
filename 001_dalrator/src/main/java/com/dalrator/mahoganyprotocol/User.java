package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;

/**
 * A pooled entry for one user. Equality and ordering use only the decoded name, never the flags.
 */
public class User extends DataType implements Comparable<User>{

    /**
     * size of the user name buffer
     */
    public static final int USER_NAME_BUFFER_SZ = 256;

    /**
     * to indicate that the User object is not valid
     */
    public static final int USER_INVALID_VALUE = 0x0;

    /**
     *indicates that the user is valid for the given index
     */
    public static final int USER_IS_VALID_MASK = 0x1;

    /**
     * indicates that the user has taken full control of the USB devices connected to the server
     */
    public static final int USER_HAS_FULL_CONTROL_MASK = 0x02;

    /**
     * indicates that this user is this instance of the client
     */
    public static final int USER_IS_IDENTITY = 0x80;

    /**
     * Pool Size
     */
    public static final int POOL_SIZE = 10;

    /**
     * Holds up to POOL_SIZE recycled instances. The array and the count are accessed only while
     * locked on User.class.
     */
    protected static User[] s_pool = new User[POOL_SIZE];

    protected static int s_poolCount = 0;

    /**
     * Size of the user name
     */
    protected byte m_userNameSize;

    /**
     * flags associated with this user
     */
    protected byte m_userFlags;

    /**
     * name of the user
     */
    protected byte[] m_userName = new byte[USER_NAME_BUFFER_SZ];

    /**
     * constructor
     */
    protected User(){
    }

    /**
     * Reuses a pooled instance if one is free. The size and flags are reset, but the name bytes
     * from the last user stay in the buffer.
     */
    public static User getInstance(){
        synchronized(User.class){
            User instance;
            if(s_poolCount == 0){
                instance = new User();
            } else {
                s_poolCount--;
                instance = s_pool[s_poolCount];
                s_pool[s_poolCount] = null;
            }

            // Stale name bytes stay hidden because getUserNameStr reads only the first
            // m_userNameSize bytes.
            instance.m_userNameSize = 0;
            instance.m_userFlags = 0;

            return instance;
        }
    }

    public void recycle(){
        synchronized(User.class){
            // When the pool is full, the instance is simply dropped. Don't use the object after
            // recycling it, since getInstance may hand it to someone else.
            if(s_poolCount < POOL_SIZE){
                s_pool[s_poolCount] = this;
                s_poolCount++;
            }
        }
    }

    /**
     * Reads from a Buffer Manager
     *
     * @param dataBuff source Buffer Manager
     */
    public void readBuffer(BufferMgr dataBuff) {

    }

    /**
     * Writes itself to a Buffer Manager
     *
     * @param dataBuff destination Buffer Manager
     */
    public void writeBuffer(BufferMgr dataBuff) {

    }

    /**
     * accessor method for the user name's size
     * @return the size of the user name.
     */
    public byte getUserNameSize(){
        return m_userNameSize;
    }

    /**
     * mutator method for the user name's size
     * @param size the size of the user name
     */
    public void setUserNameSize(byte size){
        m_userNameSize = size;
    }

    /**
     * accessor method for the user flags
     * @return the user flags
     */
    public byte getUserFlags(){
        return m_userFlags;
    }

    /**
     * method to check if this user is valid
     * @return true if the user is valid
     */
    public boolean isUserValid(){
        return(m_userFlags & USER_IS_VALID_MASK) != 0;
    }

    /**
     * method used to check if this user has taken full control
     * @return true if this user has taken full control
     */
    public boolean isUserTakenFullControl(){
        return (m_userFlags & USER_HAS_FULL_CONTROL_MASK) != 0;
    }

    /**
     * method used to check if this user is the identity for this client
     * @return true if the user is the identity for this client
     */
    public boolean isThisUserIdentity(){
        // The flag byte is sign-extended, but masking with 0x80 still isolates bit 7. For example,
        // flags 0x83 mean valid, full control and identity.
        return (m_userFlags & USER_IS_IDENTITY) != 0;
    }

    /**
     * mutator for setting the user flags
     * @param flags the new user flags
     */
    public void setUserFlags(byte flags){
        m_userFlags = flags;
    }

    /**
     * accessor method for the user name
     * @return the data buffer that contains the user's name
     */
    public byte[] getUserName(){
        return m_userName;
    }

    public String getUserNameStr(){
        // Decodes with the platform default charset. The size must be 0-127, because a negative
        // byte makes this constructor throw.
        return new String(m_userName, 0, m_userNameSize);
    }

    /**
     * mutator method for the user name
     * @param name the new user name
     */
    public void setUserName(byte[] name){
        // Copies at most USER_NAME_BUFFER_SZ bytes and leaves m_userNameSize unchanged, so set the
        // size separately.
        int len = Math.min(name.length, m_userName.length);
        System.arraycopy(name, 0, m_userName, 0, len);
    }

    @Override
    public boolean equals(Object value){
        if(value instanceof User){
            // Two users with the same name are equal even if their flags differ.
            return this.compareTo((User)value) == 0;
        }
        return false;
    }

    public int compareTo(User user){
        return this.getUserNameStr().compareTo(user.getUserNameStr());
    }

    public int hashcode(){
        return getUserNameStr().hashCode();
    }

    @Override
    public int hashCode(){
        return hashcode();
    }
}

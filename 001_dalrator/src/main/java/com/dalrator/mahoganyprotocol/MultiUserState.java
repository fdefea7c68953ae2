/*
 * Holds one decoded multi-user state message: a 32-bit permission and option word plus exactly two
 * user records, and turns them into a readable summary. getInstance hands out one shared instance
 * and gives it two fresh User records. readBuffer fills the word and both users from the buffer.
 * The is... accessors each test one bit of the word, and toString formats everything through
 * resource templates and pooled buffers. recycle returns the User records and clears the array, so
 * the instance must go through getInstance again before the next readBuffer or toString.
 */
package com.dalrator.mahoganyprotocol;

import com.dalrator.buffer.BufferMgr;
import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.Helper;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.resmgr.ResourceMgr;

import java.util.ArrayList;

public class MultiUserState extends MahoganyProtocol {
	/**
	 * Bit masks over m_flags; each single-bit mask is tested by one accessor below, while
	 * USER_STATUS_MASK and LMS_MASK are paired with a shift to pull out a field.
	 */
	public static final int FULL_CONTROL_MASK = 0x00000001;
	public static final int DISCONNECT_OTHERS_MASK = 0x00000002;
	public static final int RELINQUISH_FULL_CONTROL_MASK = 0x00000004;
	/**
	 * A single bit at position 3, so shifting by USER_STATUS_SHIFT yields only 0 or 1: flags
	 * containing 0x08 give 1, flags without that bit give 0.
	 */
	public static final int USER_STATUS_MASK = 0x00000008;
	public static final int USER_STATUS_SHIFT = 3;
	public static final int RIGHT_TURN_SCREEN_ON_MASK = 0x00000020;
	public static final int RIGHT_TURN_SCREEN_OFF_MASK = 0x00000040;
	public static final int RIGHT_CHANGE_LMS_MASK = 0x00000080;
	public static final int STORAGE_MASK = 0x00000100;
	public static final int WRITE_STORAGE_MASK = 0x00000200;
	public static final int OPTICAL_DEVICE_MASK = 0x00000400;
	public static final int MEMORY_DEVICE_MASK = 0x00000800;
	public static final int TIMEOUT_MASK = 0x00001000;
	public static final int REMOTE_STORAGE_MASK = 0x00002000;
	public static final int FORCE_RLE_MASK = 0x00004000;
	public static final int LOCAL_MONITOR_MASK = 0x00008000;
	/**
	 * Four bits at positions 16 to 19; (m_flags & LMS_MASK) >> LMS_SHIFT gives 0 to 15, for
	 * example 0x00020000 gives 2, which matches LMS_ON_WHEN_DISCONNECTED.
	 */
	public static final int LMS_MASK = 0x000F0000;
	public static final int LMS_SHIFT = 16;
	public static final int ALT_0_TEXT_MASK = 0x00100000;
	public static final int STORAGE_ENABLED_MASK = 0x00200000;
	public static final int FORCE_HLEVEL_STATE = 0x00400000;
	public static final int NATIVE_VIDEO_SUPPORT = 0x02000000;
	public static final int PHYSICAL_FLOPPY_DEVICE_MASK = 0x04000000;
	/**
	 * Size of m_users; readBuffer always reads exactly two users, at indices USER_0 and USER_1.
	 */
	public static final int NUM_USERS = 2;
	/**
	 * Status codes; getUserStatusMask can only produce 0 or 1, so only the first two of these can
	 * come from the flag word.
	 */
	public static final int USER_STATUS_FULL_CONTROL = 0;
	public static final int USER_STATUS_VIEW_ONLY = 1;
	public static final int USER_STATUS_EPHEMERAL_CONNECTION = 2;
	public static final int USER_STATUS_FORCIBLE_DISCONNECT = 3;
	/**
	 * Values for the four-bit LMS field of m_flags.
	 */
	public static final int LMS_ALWAYS_OFF = 0;
	public static final int LMS_ALWAYS_ON = 1;
	public static final int LMS_ON_WHEN_DISCONNECTED = 2;
	public static final int LMS_OFF_WHEN_DISCONNECTED = 3;
	public static final int LMS_LEAVE_AS_IS = 4;
	public static final byte USER_0 = 0;
	public static final byte USER_1 = 1;

	/**
	 * The one shared instance, created lazily under the class lock.
	 */
	protected static MultiUserState s_protocol = null;
	
	/**
	 * Raw permission word from the last readBuffer or setFlags; every accessor reads it directly,
	 * and getInstance does not reset it.
	 */
	protected int m_flags = 0;
	/**
	 * Two User records while the instance is in use; null after recycle.
	 */
	protected User[] m_users;

	protected MultiUserState() {}


	/**
	 * Creates the instance only once, but replaces m_users on every call with NUM_USERS records
	 * from User.getInstance, so each caller starts with fresh user objects while m_flags keeps its
	 * last value.
	 */
	static public MultiUserState getInstance() {
		synchronized(MultiUserState.class) {
			if (s_protocol == null) {
				s_protocol = new MultiUserState();
			}
			s_protocol.m_users = new User[NUM_USERS];
			for (int i = 0 ; i < s_protocol.m_users.length ; i++) {
				s_protocol.m_users[i] = User.getInstance();
			}
			return s_protocol;
		}
	}

	/**
	 * Hands each User back through its own recycle and drops the array, under the same class lock
	 * as getInstance so the two never interleave; a second call does nothing because m_users is
	 * then null.
	 */
	public void recycle() {
		synchronized(MultiUserState.class) {
			if (m_users != null) {
				for (int i = 0 ; i < m_users.length ; i++) {
					m_users[i].recycle();
				}
				m_users = null;
			}
		}
	}

	/**
	 * Wire order: a 32-bit flag word, the name lengths of user 0 and user 1, their flag bytes,
	 * then the two names back to back. Both lengths must be read before either name, because each
	 * name's byte count comes from its length field. Needs m_users set by getInstance.
	 */
	public void readBuffer(BufferMgr buffer) {
		
		m_flags = buffer.readInt();
		m_users[USER_0].setUserNameSize(buffer.readByte());
		m_users[USER_1].setUserNameSize(buffer.readByte());
		m_users[USER_0].setUserFlags(buffer.readByte());
		m_users[USER_1].setUserFlags(buffer.readByte());
		readUserName(buffer, m_users[USER_0]);
		readUserName(buffer, m_users[USER_1]);
	}

	/**
	 * Reads one name whose length byte is treated as unsigned, 0 to 255. Only as many bytes as fit
	 * the user's name array are kept; the rest are read and discarded so the buffer stays
	 * positioned at the next field. With a length byte of 0x90 (144) and a 64-byte array, 64 bytes
	 * are stored, 80 are skipped, and the stored size becomes 64. A zero length reads nothing.
	 */
	private void readUserName(BufferMgr buffer, User user) {
		int size = user.getUserNameSize() & 0xFF;
		byte[] name = user.getUserName();
		int count = Math.min(size, name.length);
		buffer.readBytes(name, count);
		for (int i = count ; i < size ; i++) {
			buffer.readByte();
		}
		// Shrinks the recorded size to what was kept, so getUserNameSize afterwards matches the
		// bytes actually held in the array.
		if (count != size) {
			user.setUserNameSize((byte)count);
		}
	}

	public void writeBuffer(BufferMgr buffer) {
	}

	/**
	 * Builds the summary in two passes: twelve values for the "multi.user.state" resource, then
	 * six values per user for the "user.data" resource, each user's text appended after a space.
	 * Every StringBuffer comes from StringBufferPool and the list from ArrayListStringBufferPool,
	 * and each is returned to its pool before the method ends.
	 */
	public String toString() {
		ResourceMgr rm = ResourceMgr.getInstance();
		String strTrue = rm.getResourceString("true.stmt");
		String strFalse = rm.getResourceString("false.stmt");
		ArrayList resKeys = ArrayListStringBufferPool.getInstance();
		// 0 or 1, used both as the suffix of the "user.state." key and printed in hex.
		int userStatusMask = getUserStatusMask();
		
		StringBuffer statusResKey = StringBufferPool.getInstance("user.state.");
		statusResKey.append(userStatusMask);
		
		// Flags
		StringBuffer flags = Helper.formatToHex(m_flags);
		// The first value is the whole flag word in hex; the next eight are true/false texts from
		// the accessors, in the order they are added here.
		resKeys.add(flags);
		
		// Take Full-Control
		StringBuffer takeFullControl = StringBufferPool.getInstance();
		if (isAllowedToTakeFullControl()) {
			takeFullControl.append(strTrue);
		} else {
			takeFullControl.append(strFalse);
		}
		resKeys.add(takeFullControl);

		// Disconnect Other Users
		StringBuffer disconnectOtherUsers = StringBufferPool.getInstance();
		if (isAllowedToDisconnectOtherUsers()) {
			disconnectOtherUsers.append(strTrue);
		} else {
			disconnectOtherUsers.append(strFalse);
		}
		resKeys.add(disconnectOtherUsers);

		// Relinquish Full-Control
		StringBuffer relinquishFullControl = StringBufferPool.getInstance();
		if (isAllowedToRelinquishFullControl()) {
			relinquishFullControl.append(strTrue);
		} else {
			relinquishFullControl.append(strFalse);
		}
		resKeys.add(relinquishFullControl);

		// Turn Screen On
		StringBuffer turnScreenOn = StringBufferPool.getInstance();
		if (isAllowedToTurnScreenOn()) {
			turnScreenOn.append(strTrue);
		} else {
			turnScreenOn.append(strFalse);
		}
		resKeys.add(turnScreenOn);

		// Turn Screen Off
		StringBuffer turnScreenOff = StringBufferPool.getInstance();
		if (isAllowedToTurnScreenOff()) {
			turnScreenOff.append(strTrue);
		} else {
			turnScreenOff.append(strFalse);
		}
		resKeys.add(turnScreenOff);

		// Change LMS
		StringBuffer changeLMS = StringBufferPool.getInstance();
		if (isAllowedToChangeLMS()) {
			changeLMS.append(strTrue);
		} else {
			changeLMS.append(strFalse);
		}
		resKeys.add(changeLMS);

		// Storage
		StringBuffer storage = StringBufferPool.getInstance();
		if (isAllowedToDoStorage()) {
			storage.append(strTrue);
		} else {
			storage.append(strFalse);
		}
		resKeys.add(storage);

		// Write Storage
		StringBuffer writeStorage = StringBufferPool.getInstance();
		if (isAllowedToDoWriteStorage()) {
			writeStorage.append(strTrue);
		} else {
			writeStorage.append(strFalse);
		}
		resKeys.add(writeStorage);

		// User Status
		StringBuffer userStatus = StringBufferPool.getInstance(rm.getResourceString(statusResKey.toString()));
		// Status text looked up with the key built above, for example "user.state.1" when bit 0x08
		// is set.
		resKeys.add(userStatus);

		// User Status mask
		StringBuffer userStatusMaskHex = Helper.formatToHex(userStatusMask);
		resKeys.add(userStatusMaskHex);

		// Num Users
		StringBuffer numUsers = StringBufferPool.getInstance();
		// Always 2 while m_users is set.
		numUsers.append(m_users.length);
		resKeys.add(numUsers);

		// All twelve values have been added by now; the filled template seeds the result buffer.
		StringBuffer sb = StringBufferPool.getInstance(rm.getResourceString("multi.user.state", resKeys));
		
		StringBuffer userDataResKey = StringBufferPool.getInstance();
		StringBuffer userDataFormat = StringBufferPool.getInstance(rm.getResourceString("user.data"));
		// The status key is not needed once the status text has been fetched, so it goes back to
		// the pool before the loop.
		StringBufferPool.recycle(statusResKey);
		
		// The buffers used above are reused for each user's parameters
		for (int i = 0 ; i < m_users.length ; i++) {
			// Each pass starts from a fresh copy of the "user.data" template and an empty value
			// list.
			userDataResKey.setLength(0);
			userDataResKey.append(userDataFormat);
			resKeys.clear();
			StringBuffer newContent;
			
			{ // Index
				// Buffers from the first pass are already copied into sb, so they are cleared and
				// reused here instead of taking new ones from the pool; which buffer backs which
				// value does not matter, only the order in which values are added.
				newContent = flags;
				newContent.setLength(0);
				newContent.append(i);
				resKeys.add(newContent);
			}
			
			{ // UserName size
				newContent = takeFullControl;
				newContent.setLength(0);
				// The size after readUserName, so it never exceeds the name array length.
				newContent.append(m_users[i].getUserNameSize());
				resKeys.add(newContent);
			}
			
			{ // UserName
				newContent = disconnectOtherUsers;
				newContent.setLength(0);
				newContent.append(m_users[i].getUserNameStr());
				resKeys.add(newContent);
			}
			
			// User flags
			StringBuffer userFlags = Helper.formatToHex(m_users[i].getUserFlags());
			// Unlike the reused buffers, this hex text is a new pooled buffer on each pass and is
			// recycled at the end of that same pass.
			resKeys.add(userFlags);

			{ // UserValid flag
				newContent = turnScreenOn;
				newContent.setLength(0);
				if (m_users[i].isUserValid()) {
					newContent.append(strTrue);
				} else {
					newContent.append(strFalse);
				}
				resKeys.add(newContent);
			}
	
			{ // User taken full control
				newContent = turnScreenOff;
				newContent.setLength(0);
				if (m_users[i].isUserTakenFullControl()) {
					newContent.append(strTrue);
				} else {
					newContent.append(strFalse);
				}
				resKeys.add(newContent);
			}
			// Each user's block follows the previous text, separated by one space.
			sb.append(' ');
			sb.append(Helper.replaceWithParams(userDataResKey, resKeys));
			
			StringBufferPool.recycle(userFlags);
		}
		
		// Need to copy out so that recycle works properly
		String result = sb.toString();

		// After instantiating... recycle the buffers
		StringBufferPool.recycle(sb);
		// Every buffer taken above is returned exactly once; the reused ones are returned under
		// their first-pass names.
		StringBufferPool.recycle(numUsers);
		StringBufferPool.recycle(userStatusMaskHex);
		StringBufferPool.recycle(userStatus);
		StringBufferPool.recycle(writeStorage);
		StringBufferPool.recycle(storage);
		StringBufferPool.recycle(changeLMS);
		StringBufferPool.recycle(turnScreenOff);
		StringBufferPool.recycle(turnScreenOn);
		StringBufferPool.recycle(relinquishFullControl);
		StringBufferPool.recycle(disconnectOtherUsers);
		StringBufferPool.recycle(takeFullControl);
		StringBufferPool.recycle(flags);
		StringBufferPool.recycle(userDataResKey);
		StringBufferPool.recycle(userDataFormat);
		
		ArrayListStringBufferPool.recycle(resKeys);

		return result;
	}

	public int getId() {
		return 197;
	}

	/**
	 * Replaces the whole flag word, so all accessors change together.
	 */
	public void setFlags(int flags) {
		m_flags = flags;
	}
	
	public boolean isAllowedToTakeFullControl() {
		return ((m_flags & FULL_CONTROL_MASK) != 0);
	}

	public boolean isAllowedToDisconnectOtherUsers() {
		return ((m_flags & DISCONNECT_OTHERS_MASK) != 0);
	}

	public boolean isAllowedToRelinquishFullControl() {
		return ((m_flags & RELINQUISH_FULL_CONTROL_MASK) != 0);
	}
	
	/**
	 * Masks bit 3 and shifts it down: 0x08 gives 1, 0x00 gives 0.
	 */
	public int getUserStatusMask() {
		return ((m_flags & USER_STATUS_MASK) >> USER_STATUS_SHIFT);
	}

	public boolean isAllowedToTurnScreenOn() {
		return ((m_flags & RIGHT_TURN_SCREEN_ON_MASK) != 0);
	}

	public boolean isAllowedToTurnScreenOff() {
		return ((m_flags & RIGHT_TURN_SCREEN_OFF_MASK) != 0);
	}

	public boolean isAllowedToChangeLMS() {
		return ((m_flags & RIGHT_CHANGE_LMS_MASK) != 0);
	}

	public boolean isAllowedToDoStorage() {
		return ((m_flags & STORAGE_MASK) != 0);
	}

	public boolean isAllowedToDoWriteStorage() {
		return ((m_flags & WRITE_STORAGE_MASK) != 0);
	}

	public boolean isOpticalMediaAllowed() {
		return ((m_flags & OPTICAL_DEVICE_MASK) != 0);
	}

	public boolean isMemoryDeviceAllowed() {
		return ((m_flags & MEMORY_DEVICE_MASK) != 0);
	}
	/**
	 * The floppy bit is 0x04000000, above the LMS field and the other option bits.
	 */
	public boolean isFloppyDeviceAllowed() {
		return ((m_flags & PHYSICAL_FLOPPY_DEVICE_MASK) != 0);
	}

	public boolean isSessionTimeoutAllowed() {
		return ((m_flags & TIMEOUT_MASK) != 0);
	}

	public boolean isRemoteStorageAllowed() {
		return ((m_flags & REMOTE_STORAGE_MASK) != 0);
	}

	public boolean isForcedRLE() {
		return ((m_flags & FORCE_RLE_MASK) != 0);
	}

	public boolean isLocalScreenOn() {
		return ((m_flags & LOCAL_MONITOR_MASK) != 0);
	}

	public boolean isAlt0Text() {
		return ((m_flags & ALT_0_TEXT_MASK) != 0);
	}

	public boolean isStorageEnabled() {
		return ((m_flags & STORAGE_ENABLED_MASK) != 0);
	}

	public boolean isForceHLevelState() {
		return ((m_flags & FORCE_HLEVEL_STATE) != 0);
	}

	public boolean isNativeVideoSupprt() {
		return ((m_flags & NATIVE_VIDEO_SUPPORT) != 0);
	}

	/**
	 * Returns the live array itself; it is null after recycle.
	 */
	public User[] getUsers() {
		return m_users;
	}

}

/*
 * Builds a Swing connection dialog that collects a server host, port, user name, password and an
 * SSL option with a second storage port. Each text field sits beside a combo box of recently used
 * values read from numbered settings slots, and picking a combo entry copies it into the field
 * through comboChange. The SSL checkbox shows or hides the storage-port row and repacks the
 * dialog. On OK the entries are checked in screen order, and only when every check passes are the
 * recent-value lists rewritten with the new value first and saved, before the base dialog's onOK
 * runs. The CConn passed in supplies the fonts, the tap notification and the about and preferences
 * windows.
 */
package com.dalrator.mahogany;

import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.resmgr.AppResMgr;
import com.dalrator.resmgr.ResourceMgr;
import com.dalrator.resmgr.SettingsResMgr;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Acts as its own listener for every button and combo (ActionListener) and for the SSL checkbox
 * (ItemListener), dispatching on the event source in actionPerformed and itemStateChanged.
 */
public class ServerDialog extends BaseDialog implements ActionListener,
      ItemListener
{
   static final long serialVersionUID = -6411792110308345759L;
   
   /**
    * Column count given to each JTextField and the JPasswordField built in the constructor; it
    * sets their preferred width, not a limit on input length.
    */
   public static final int    COLUMN_SIZE = 16;

   /**
    * Each model holds the recent values for one row; onOK reads them back after validation and
    * writes them behind the newly entered value.
    */
   protected DefaultComboBoxModel m_serverComboModel;
   protected DefaultComboBoxModel m_portComboModel;
   protected DefaultComboBoxModel m_storagePortComboModel;
   protected DefaultComboBoxModel m_userComboModel;

   JTextField                     m_serverText;
   protected JComboBox            m_serverCombo;
   protected JComboBox            m_portCombo;
   protected JComboBox            m_storagePortCombo;
   protected JTextField           m_serverPortText;
   protected JTextField           m_storagePortText;
   protected JTextField           m_userName;
   protected JLabel               m_storagePortLabel;
   protected JComboBox            m_userCombo;

   protected JPasswordField       m_passwdEntry;
   protected JCheckBox            m_SSLEnabledCheckbox;
   protected JButton              m_okBtn, m_cancelBtn, m_aboutBtn, m_preferencesBtn;
   
   /**
    * Connection object set once in the constructor and used for fonts, tap reporting and the about
    * and preferences dialogs.
    */
   CConn   m_cconn;

   /**
    * Serialization is refused in both directions: writeObject and readObject each throw
    * NotSerializableException, so any attempt to serialize or restore this dialog fails.
    */
   private void writeObject(ObjectOutputStream o) throws IOException
   {
      throw new NotSerializableException("Not serializable");
   }

   private void readObject(ObjectInputStream o) throws IOException
   {
      throw new NotSerializableException("Not serializable");
   }

   @SuppressWarnings("unchecked")
   public ServerDialog(CConn cconn, String serverName)
   {
      super(ResourceMgr.getInstance().getResourceString("server.dlg.title"));
      int i;
      Font lblFont, txtFont;
      ResourceMgr res = ResourceMgr.getInstance();
      AppResMgr app = AppResMgr.getInstance();
      SettingsResMgr settings = SettingsResMgr.getInstance();
      
      m_cconn = cconn;

      // When tapping is enabled, the opening of the dialog is reported with argument 0 before any
      // component is built.
      if (m_cconn.isTapEnabled())
         m_cconn.getTapSender().sendDialog(0L);

      GridBagLayout gbl = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();

      // One GridBagConstraints object is reused for every component; setConstraints stores a copy,
      // so later rows only need to change gridx and gridy before the next add.
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.gridwidth = 1;
      gbc.gridheight = 1;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.ipadx = 0;
      gbc.ipady = 0;
      gbc.insets = new Insets(0, 0, 0, 0);
      gbc.anchor = GridBagConstraints.CENTER;
      gbc.weightx = 0.0;
      gbc.weighty = 0.0;

      settings.getResourceInt("default.size");

      lblFont = m_cconn.getActualFont();
      txtFont = m_cconn.getActualPlainFont();

      JPanel jp = new JPanel(gbl);

      JLabel la = new JLabel(res.getResourceString("server.dlg.kvms.server"));
      la.setFont(lblFont);
      la.setDisplayedMnemonic(res.getResourceChar("server.dlg.kvms.server" +
            ".mnemonic"));
      gbl.setConstraints(la, gbc);
      jp.add(la);
      
      int numServerConnections = app.getResourceInt(
            "num.server.connections");
      String value;
      m_serverComboModel = new DefaultComboBoxModel();
      // Saved servers are read from slots server.connection.0 up to the configured count, skipping
      // empty slots, so the model keeps the non-empty values in slot order; with a count of 3 and
      // slots "a", "", "b" it becomes [a, b].
      for (i = 0; i < numServerConnections; i++)
      {
         value = settings.getResourceString("server.connection." + i);
         if (value.length() > 0)
            m_serverComboModel.addElement(value);
      }
      
      // A passed-in server name goes to the front only when it is not already listed; a name that
      // is already present keeps its place, so the initial text is then whichever entry is first.
      if (serverName != null)
      {
         boolean serverFound = m_serverComboModel.getIndexOf(serverName) >= 0 ?
               true : false;
         if (!serverFound)
            m_serverComboModel.insertElementAt(serverName, 0);
      }

      m_serverText = new JTextField(COLUMN_SIZE);
      la.setLabelFor(m_serverText);
      m_serverText.setFont(txtFont);
      // With no saved servers and a null serverName the model is empty, the field stays blank and
      // the combo is never added to the panel.
      if (m_serverComboModel.getSize() > 0)
      {
         String initialText = (String)m_serverComboModel.getElementAt(0);
         m_serverText.setText(initialText);
         m_serverText.selectAll();
      }
      gbc.gridx++;
      gbl.setConstraints(m_serverText, gbc);
      jp.add(m_serverText);

      m_serverText.requestFocusInWindow();

      m_serverCombo = new JComboBox(m_serverComboModel);
      m_serverCombo.addActionListener(this);

      if (m_serverComboModel.getSize() > 0)
      {
         m_serverCombo.setSelectedIndex(0);
         gbc.gridx++;
         gbl.setConstraints(m_serverCombo, gbc);
         jp.add(m_serverCombo);
      }

      la = new JLabel(res.getResourceString("connect.remote.storage.dlg.port"));
      la.setDisplayedMnemonic(res.getResourceChar(
            "connect.remote.storage.dlg.port.mnemonic"));
      la.setFont(lblFont);
      gbc.gridx = 0;
      gbc.gridy++;
      gbl.setConstraints(la, gbc);
      jp.add(la);
      
      int maxPreviousPorts = app.getResourceInt("num.previous.ports");
      m_portComboModel = new DefaultComboBoxModel();
      for (i = 0; i < maxPreviousPorts; i++)
      {
         value = settings.getResourceString("prev.port." + i);
         if (value.length() > 0)
            m_portComboModel.addElement(value);
      }
      // The default port from the application resources is inserted at the front when it is not
      // among the recent ports, so this model always has at least one entry and the port combo is
      // always added.
      value = app.getResourceString("kvms.port");
      boolean portFound = m_portComboModel.getIndexOf(value) >= 0 ?
            true : false;
      if (!portFound)
         m_portComboModel.insertElementAt(value, 0);

      m_serverPortText = new JTextField(COLUMN_SIZE);
      la.setLabelFor(m_serverPortText);
      la.setFont(lblFont);
      if (m_portComboModel.getSize() > 0)
      {
         String initialText = (String)m_portComboModel.getElementAt(0);
         m_serverPortText.setText(initialText);
      }
      m_serverPortText.setFont(txtFont);
      gbc.gridx++;
      gbl.setConstraints(m_serverPortText, gbc);
      jp.add(m_serverPortText);

      m_portCombo = new JComboBox(m_portComboModel);
      m_portCombo.setFont(txtFont);
      m_portCombo.addActionListener(this);

      if (m_portComboModel.getSize() > 0)
      {
         m_portCombo.setSelectedIndex(0);
         gbc.gridx++;
         gbl.setConstraints(m_portCombo, gbc);
         jp.add(m_portCombo);
      }


      la = new JLabel(res.getResourceString("passwd.dlg.username"));
      la.setDisplayedMnemonic(
            res.getResourceChar("passwd.dlg.username.mnemonic"));
      gbc.gridy++;
      gbc.gridx = 0;
      la.setFont(lblFont);
      gbl.setConstraints(la, gbc);
      jp.add(la);

      // No default user is inserted, so with no saved users the name field starts blank and its
      // combo is left out of the layout.
      int maxPreviousUsers = app.getResourceInt("num.previous.users");
      m_userComboModel = new DefaultComboBoxModel();
      for (i = 0; i < maxPreviousUsers; i++)
      {
         value = settings.getResourceString("prev.user." + i);
         if (value.length() > 0)
            m_userComboModel.addElement(value);
      }

      m_userName = new JTextField(COLUMN_SIZE);
      la.setLabelFor(m_userName);
      m_userName.setFont(txtFont);
      gbc.gridx++;
      gbl.setConstraints(m_userName, gbc);
      jp.add(m_userName);
      
      m_userCombo = new JComboBox(m_userComboModel);
      m_userCombo.addActionListener(this);

      if (m_userComboModel.getSize() > 0)
      {
         m_userCombo.setSelectedIndex(0);
         String initialText = (String)m_userComboModel.getElementAt(0);
         m_userName.setText(initialText);
         gbc.gridx++;
         gbl.setConstraints(m_userCombo, gbc);
         jp.add(m_userCombo);
      }

      la = new JLabel(res.getResourceString("passwd.dlg.password"));
      la.setDisplayedMnemonic(
            res.getResourceChar("passwd.dlg.password.mnemonic"));
      gbc.gridy++;
      gbc.gridx = 0;
      la.setFont(lblFont);
      gbl.setConstraints(la, gbc);
      jp.add(la);

      m_passwdEntry = new JPasswordField(COLUMN_SIZE);
      la.setLabelFor(m_passwdEntry);
      // JPasswordField turns input methods off by default; turning them back on lets characters
      // composed through an input method be typed into the password.
      m_passwdEntry.enableInputMethods(true);
      m_passwdEntry.setEchoChar(res.getResourceChar("passwd.dlg" +
            ".password.char"));
      gbc.gridx++;
      m_passwdEntry.setFont(txtFont);
      gbl.setConstraints(m_passwdEntry, gbc);
      jp.add(m_passwdEntry);

      // The initial checked state comes from the use.ssl.port setting; the item listener is added
      // after construction, so that initial state never reaches onSSLProcessed, which is why the
      // storage-port row's visibility is set by hand below.
      m_SSLEnabledCheckbox = new JCheckBox(res.getResourceString(
            "passwd.dlg.ssl.enabled"), app.getResourceBool(
            "use.ssl.port"));
      m_SSLEnabledCheckbox.setMnemonic(res.getResourceChar(
            "passwd.dlg.ssl.enabled.mnemonic"));
      gbc.gridy++;
      // Column 1 lines the checkbox up under the text fields rather than under the labels.
      gbc.gridx = 1;
      m_SSLEnabledCheckbox.addItemListener(this);
      m_SSLEnabledCheckbox.setFont(lblFont);
      gbl.setConstraints(m_SSLEnabledCheckbox, gbc);
      jp.add(m_SSLEnabledCheckbox);


      m_storagePortLabel = new JLabel(res.getResourceString("passwd.dlg.storage" +
         ".port"));
      m_storagePortLabel.setDisplayedMnemonic(
            res.getResourceChar("passwd.dlg.storage.port.mnemonic"));
      // The storage-port label, field and combo start visible only when SSL is checked.
      // onSSLProcessed shows or hides all three together.
      m_storagePortLabel.setVisible(m_SSLEnabledCheckbox.isSelected());
      gbc.gridx = 0;
      gbc.gridy++;
      gbl.setConstraints(m_storagePortLabel, gbc);
      jp.add(m_storagePortLabel);
      
      // The storage-port list reuses the previous-port count but reads its own remote.storage.port
      // slots, and the same default port is put first when it is missing.
      maxPreviousPorts = app.getResourceInt("num.previous.ports");
      m_storagePortComboModel = new DefaultComboBoxModel();
      for (i = 0; i < maxPreviousPorts; i++)
      {
         value = settings.getResourceString(
               "remote.storage.port." + i);
         if (value.length() > 0)
            m_storagePortComboModel.addElement(value);
      }
      value = app.getResourceString("kvms.port");
      portFound = m_storagePortComboModel.getIndexOf(value) >= 0 ?
            true : false;
      if (!portFound)
         m_storagePortComboModel.insertElementAt(value, 0);

      m_storagePortText = new JTextField(COLUMN_SIZE);
      m_storagePortLabel.setLabelFor(m_storagePortText);
      if (m_storagePortComboModel.getSize() > 0)
      {
         String initialText = (String)m_storagePortComboModel.
         getElementAt(0);
         m_storagePortText.setText(initialText);
      }

      m_storagePortText.setVisible(m_SSLEnabledCheckbox.isSelected());
      gbc.gridx++;
      gbl.setConstraints(m_storagePortText, gbc);
      jp.add(m_storagePortText);
      
      m_storagePortCombo = new JComboBox(m_storagePortComboModel);
      m_storagePortCombo.addActionListener(this);
      m_storagePortCombo.setVisible(m_SSLEnabledCheckbox.isSelected());

      if (m_portComboModel.getSize() > 0)
      {
         m_storagePortCombo.setSelectedIndex(0);
         gbc.gridx++;
         gbl.setConstraints(m_storagePortCombo, gbc);
         jp.add(m_storagePortCombo);
      }
      
      // The content pane uses BorderLayout, so the form fills the centre and the button row sits
      // along the bottom.
      getContentPane().add("Center", jp);

      jp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      m_okBtn = new JButton(res.getResourceString("ok.btn"));
      m_okBtn.setMnemonic(res.getResourceChar("ok.btn.mnemonic"));
      m_okBtn.setFont(lblFont);
      // Making OK the default button lets Enter in any field trigger onOK through the root pane.
      getRootPane().setDefaultButton(m_okBtn);
      m_okBtn.addActionListener(this);
      jp.add(m_okBtn);

      m_cancelBtn = new JButton(res.getResourceString("cancel.btn"));
      m_cancelBtn.setMnemonic(res.getResourceChar("cancel.btn.mnemonic"));
      m_cancelBtn.setFont(lblFont);
      m_cancelBtn.addActionListener(this);
      jp.add(m_cancelBtn);

      m_aboutBtn = new JButton(res.getResourceString("about.btn"));
      m_aboutBtn.setMnemonic(res.getResourceChar("about.btn.mnemonic"));
      m_aboutBtn.setFont(lblFont);
      m_aboutBtn.addActionListener(this);
      jp.add(m_aboutBtn);

      m_preferencesBtn = new JButton(res.getResourceString(
            "menu.preferences.preferences"));
      m_preferencesBtn.setMnemonic(res.getResourceChar(
            "menu.preferences.preferences.mnemonic"));
      m_preferencesBtn.addActionListener(this);
      m_preferencesBtn.setFont(lblFont);
      jp.add(m_preferencesBtn);

      getContentPane().add("South", jp);

      // Packing comes before initPosition so the dialog already has its final size when it is
      // placed.
      this.pack();
      initPosition();
   }

   /**
    * Each failed check shows an error, moves focus to the field at fault, selects its text so it
    * can be retyped, and returns at once; no settings are written unless every check passes.
    */
   protected void onOK()
   {
      AppResMgr app = AppResMgr.getInstance();
      SettingsResMgr settings = SettingsResMgr.getInstance();
      ResourceMgr res = ResourceMgr.getInstance();
      String server;
      
      server = m_serverText.getText().trim();
      if (server.length() == 0)
      {
         MsgBox.showErrorMsgBox(this, res.getResourceString(
               "server.dlg.invalid.server"), 268435473L);
         m_serverText.requestFocusInWindow();
         m_serverText.selectAll();
         return;
      }
      try
      {
         // Resolving the name catches an unknown host before any settings change; a literal IP
         // address is accepted without a lookup, while a host name may block until DNS answers.
         InetAddress.getByName(server);
      }
      catch (UnknownHostException e)
      {
         MsgBox.showErrorMsgBox(this, res.
               getResourceString("err.unknownhost"),
               268435474L);
         m_serverText.requestFocusInWindow();
         m_serverText.selectAll();
         return;
      }
      
      // Validate the port
      String portString = m_serverPortText.getText().trim();
      if (portString.length() == 0)
      {
         MsgBox.showErrorMsgBox(this, res.getResourceString(
               "connect.remote.err.invalid.port"), 268435475L);
         m_serverPortText.requestFocusInWindow();
         m_serverPortText.selectAll();
         return;
      }
      // Integer.parseInt together with the range check below accepts 0 to 65535. Text such as
      // "70000" or "80a" gets the same invalid-port message.
      int newPort = 0;
      try
      {
         newPort = Integer.parseInt(portString);
      }
      catch (NumberFormatException e)
      {
         MsgBox.showErrorMsgBox(this, res.getResourceString(
               "connect.remote.err.invalid.port"), 268435475L);
         m_serverPortText.requestFocusInWindow();
         m_serverPortText.selectAll();
         return;
      }
      
      if(newPort < 0 || newPort > 65535)
      {
         MsgBox.showErrorMsgBox(this, res.getResourceString(
         "connect.remote.err.invalid.port"), 268435475L);
         m_serverPortText.requestFocusInWindow();
         m_serverPortText.selectAll();
         return;
      }
      
      // The storage port is checked only while SSL is selected; when the row is hidden, whatever
      // it contains is ignored.
      if (m_SSLEnabledCheckbox.isSelected())
      {
         String storagePortString = m_storagePortText.getText().trim();
         if (storagePortString.length() == 0)
         {
            MsgBox.showErrorMsgBox(this, res.getResourceString(
                  "connect.remote.err.invalid.port"),
                  268435484L);
            m_storagePortText.requestFocusInWindow();
            m_storagePortText.selectAll();
            return;
         }
         int newStoragePort = 0;
         try
         {
            newStoragePort = Integer.parseInt(storagePortString);
         }
         catch (NumberFormatException e)
         {
            MsgBox.showErrorMsgBox(this, res.getResourceString(
                  "connect.remote.err.invalid.port"),
                  268435484L);
            m_storagePortText.requestFocusInWindow();
            m_storagePortText.selectAll();
            return;
         }

         if(newStoragePort < 0 || newStoragePort > 65535)
         {
            MsgBox.showErrorMsgBox(this, res.getResourceString(
                  "connect.remote.err.invalid.port"),
                  268435484L);
            m_storagePortText.requestFocusInWindow();
            m_storagePortText.selectAll();
            return;
         }
      }
      
      
      
      
      // Each recent-value list is rewritten the same way: slot 0 gets the value just entered, then
      // the old model entries follow in order, skipping any already written, until the configured
      // count is reached. With a count of 3, an old list [b, a, c] and a new entry a, the slots
      // become a, b, c.
      int numServerConnections = app.getResourceInt(
            "num.server.connections");
      int i = 0;
      HashSet<String> set = new HashSet<String>();

      // The key and value buffers come from the pool and are reused for every slot by clearing
      // them with setLength(0); both are handed back after the last write.
      StringBuffer keyBuf = StringBufferPool.getInstance(
            "server.connection.");
      keyBuf.append(i);
      server = m_serverText.getText().trim();
      StringBuffer valueBuf = StringBufferPool.getInstance(server);
      settings.setResourceValue(keyBuf.toString(), valueBuf);
      set.add(server);

      i = 1;
      for (int j = 0; i < numServerConnections &&
            j < m_serverComboModel.getSize(); j++)
      {
         String value = (String)m_serverComboModel.getElementAt(j);
         if (!set.contains(value))
         {
            keyBuf.setLength(0);
            valueBuf.setLength(0);
            keyBuf.append("server.connection.");
            keyBuf.append(i);
            valueBuf.append(value);
            settings.setResourceValue(keyBuf.toString(), valueBuf);
            set.add(value);
            i++;
         }
      }
      
      // The user name is not validated, so an empty name is written to prev.user.0 and then
      // skipped on the next load, because empty slots are ignored when the list is read.
      String username = m_userName.getText().trim();
      int maxPreviousUsers = app.getResourceInt("num.previous.users");
      i = 0;
      set.clear();
      
      keyBuf.setLength(0);
      valueBuf.setLength(0);
      keyBuf.append("prev.user.");
      keyBuf.append(i);
      valueBuf.append(username);
      settings.setResourceValue(keyBuf.toString(), valueBuf);
      set.add(username);

      i = 1;
      for (int j = 0; i < maxPreviousUsers && j < m_userComboModel
            .getSize(); j++)
      {
         String value = (String)m_userComboModel.getElementAt(j);
         if (!set.contains(value))
         {
            keyBuf.setLength(0);
            valueBuf.setLength(0);
            keyBuf.append("prev.user.");
            keyBuf.append(i);
            valueBuf.append(value);
            settings.setResourceValue(keyBuf.toString(), valueBuf);
            set.add(value);
            i++;
         }
      }
    
      // The port text written here already passed the numeric and range checks above, so only
      // valid ports enter the recent list.
      String port = m_serverPortText.getText().trim();
      int maxPreviousPorts = app.getResourceInt("num.previous.ports");
      i = 0;
      set.clear();
      
      keyBuf.setLength(0);
      valueBuf.setLength(0);
      keyBuf.append("prev.port.");
      keyBuf.append(i);
      valueBuf.append(port);
      settings.setResourceValue(keyBuf.toString(), valueBuf);
      set.add(port);

      i = 1;
      for (int j = 0; i < maxPreviousPorts && j < m_portComboModel
            .getSize(); j++)
      {
         String value = (String)m_portComboModel.getElementAt(j);
         if (!set.contains(value))
         {
            keyBuf.setLength(0);
            valueBuf.setLength(0);
            keyBuf.append("prev.port.");
            keyBuf.append(i);
            valueBuf.append(value);
            settings.setResourceValue(keyBuf.toString(), valueBuf);
            set.add(value);
            i++;
         }
      }

      // The storage-port slots are rewritten only when SSL is selected; otherwise they keep their
      // earlier values.
      if (m_SSLEnabledCheckbox.isSelected())
      {
         String storagePort = m_storagePortText.getText().trim();
         maxPreviousPorts = app.getResourceInt("num.previous.ports");
         i = 0;
         set.clear();
         
         keyBuf.setLength(0);
         valueBuf.setLength(0);
         keyBuf.append("remote.storage.port.");
         keyBuf.append(i);
         valueBuf.append(storagePort);
         settings.setResourceValue(keyBuf.toString(), valueBuf);
         set.add(storagePort);

         i = 1;
         for (int j = 0; i < maxPreviousPorts && j < m_storagePortComboModel
                 .getSize(); j++)
         {
            String value = (String)m_storagePortComboModel.getElementAt(j);
            if (!set.contains(value))
            {
               keyBuf.setLength(0);
               valueBuf.setLength(0);
               keyBuf.append("remote.storage.port.");
               keyBuf.append(i);
               valueBuf.append(value);
               settings.setResourceValue(keyBuf.toString(), valueBuf);
               set.add(value);
               i++;
            }
         }
      }

      // The buffers are recycled only after their last use, and the settings are written out
      // before the base dialog's OK handling runs.
      StringBufferPool.recycle(valueBuf);
      StringBufferPool.recycle(keyBuf);
      settings.writeResource();
      super.onOK();
   }
   
   /**
    * Copies the selected entry of a combo into its paired field, then focuses the field with its
    * text selected; an index of -1 (no selection) leaves the text as it is but still moves focus.
    */
   protected void comboChange(JComboBox combo, JTextField textField, DefaultComboBoxModel model)
   {
      int index = combo.
                               getSelectedIndex();
      if (index > -1)
      {
         String value = (String)model.getElementAt(index);
         textField.setText(value);
      }
      textField.requestFocusInWindow();
      textField.selectAll();
   }

   /**
    * Each of these four handlers ties one combo to its field and model; actionPerformed calls them
    * according to the event source.
    */
   public void onServerComboChange()
   {
      comboChange(m_serverCombo, m_serverText, m_serverComboModel);
   }
   
   public void onUserComboChange()
   {
      comboChange(m_userCombo, m_userName, m_userComboModel);
   }

   public void onPortComboChange()
   {
      comboChange(m_portCombo, m_serverPortText, m_portComboModel);
   }
   
   public void onStoragePortComboChange()
   {
      comboChange(m_storagePortCombo, m_storagePortText, m_storagePortComboModel);
   }
   
   public void onAbout()
   {
      // Opens the about window with this dialog as its parent.
      m_cconn.showAbout(this);
   }

   public void onPreferences()
   {
      // Asks KeyboardMgr for the keyboard that matches the saved default language and size, then
      // opens the preferences dialog over this one.
      SettingsResMgr settings = SettingsResMgr.getInstance();
      KeyboardMgr keybMgr = KeyboardMgr.getInstance();
      keybMgr.getKeyboard(settings.getResourceInt(
            "default.language"),
            settings.getResourceInt(
            "default.size"), m_cconn);
      m_cconn.showPreferencesDialog(this);
   }
   
   /**
    * Shows or hides the storage-port label, field and combo together, then repacks so the dialog
    * grows or shrinks to fit the row.
    */
   protected void onSSLProcessed(boolean enable)
   {
      m_storagePortCombo.setVisible(enable);
      m_storagePortLabel.setVisible(enable);
      m_storagePortText.setVisible(enable);
      this.pack();
   }
   
   /**
    * Compares the source with each button and combo in turn; components do not override equals, so
    * this is an identity test, at most one branch runs, and sources not listed are ignored.
    */
   public void actionPerformed(ActionEvent e)
   {
      Object origin = e.getSource();
      if (origin.equals(m_okBtn))
      {
         onOK();
      }
      else if (origin.equals(m_cancelBtn))
      {
         onCancel();
      }
      else if (origin.equals(m_aboutBtn))
      {
         onAbout();
      }
      else if (origin.equals(m_preferencesBtn))
      {
         onPreferences();
      }
      else if (origin.equals(m_serverCombo))
      {
         onServerComboChange();
      }
      else if (origin.equals(m_userCombo))
      {
         onUserComboChange();
      }
      else if (origin.equals(m_portCombo))
      {
         onPortComboChange();
      }
      else if (origin.equals(m_storagePortCombo))
      {
         onStoragePortComboChange();
      }
   }
   
   /**
    * Fires for both checking and unchecking; reading isSelected passes the current state, so the
    * row follows the checkbox either way.
    */
   public void itemStateChanged(ItemEvent e)
   {
      Object origin = e.getSource();
      if (origin.equals(m_SSLEnabledCheckbox))
      {
         onSSLProcessed(m_SSLEnabledCheckbox.isSelected());
      }
   }
}

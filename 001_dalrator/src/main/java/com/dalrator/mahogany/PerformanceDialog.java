/*
 * Non-modal Swing dialog that shows a rolling window of NUM_CYCLES per-cycle counts, the count of
 * the cycle in progress and the average of the window. A compression ratio can also be shown when
 * its label exists. Callers set the running count with changeCutrentCycle, add byte totals with
 * changeCount, and call changeCycles at each cycle boundary to shift the window, recompute the
 * average and restart the count. clearValues resets every figure. These updates share the counts,
 * totals and labels and lock on PerformanceDialog.class, so the lock is shared by every instance.
 * Pressing OK goes through onOK, and endDialog notifies the connection before the dialog hides.
 */
package com.dalrator.mahogany;

import com.dalrator.helper.ArrayListStringBufferPool;
import com.dalrator.helper.StringBufferPool;
import com.dalrator.keyboard.KeyboardMgr;
import com.dalrator.resmgr.ResourceMgr;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PerformanceDialog extends BaseDialog implements ActionListener {
    static final long serialVersionUID = 1597778718051201303L;

    /**
     * Size of the rolling window: one stored count and one label row per cycle, and the divisor of
     * the average.
     */
    public static final int NUM_CYCLES = 10;

    /**
     * Slot that receives the newest finished cycle; older values move toward the end of the array.
     */
    public static final int WORKING_INDEX = 0;

    public static final int DEFAULT_VALUE = 0;

    public static final int COMPRESSION_DEFAULT_VALUE = 1;

    public static final String DEFAULT_STRING = "" + DEFAULT_VALUE;

    public static final String DEFAULT_COMPRESSION_STRING = ""
            + COMPRESSION_DEFAULT_VALUE;

    public static final String DEFAULT_PERCENTAGE = "0";

    /**
     * At most one fractional digit with thousands grouping, so an average of 1234.56 shows as
     * "1,234.6".
     */
    public static final String FORMAT_STRING = "#,###.#";

    public static final String COMPRESSION_FORMAT_STRING = "#,###.#######";

    /**
     * The percent suffix makes DecimalFormat multiply by 100, so 0.256 would show as "25.6%".
     */
    public static final String PERCENTAGE_FORMAT_STRING = "#,##0.#######%";

    protected CConn m_cconn;

    protected int m_currentCt;

    /**
     * Finished cycle counts, newest at WORKING_INDEX; m_labels[i] always mirrors m_ct[i].
     */
    protected int[] m_ct;

    /**
     * Byte totals for the current cycle, kept as long so that many int amounts added by
     * changeCount do not overflow.
     */
    protected long m_compressedTotal;

    protected long m_uncompressedTotal;

    protected JLabel m_currentLabel;

    protected JLabel[] m_labels;

    protected JLabel m_totalLabel;

    protected JLabel m_SSPUtilizedLabel;

    protected JLabel m_ArmUtilizedLabel;

    protected JLabel m_netwotkUtilizedLabel;

    protected JLabel m_compressionRatioLabel;

    protected DecimalFormat m_format;

    protected DecimalFormat m_compressionformat;

    protected DecimalFormat m_percentFormat;

    protected JButton m_okButton;

    protected String m_precentStr;

    public PerformanceDialog(Frame owner, CConn cconn) {
        super(owner, ResourceMgr.getInstance().getResourceString("performance.dlg.title"), false);

        m_cconn = cconn;

        // When tapping is on, the dialog is reported through the tap sender before any components
        // are built.
        if (m_cconn.isTapEnabled()) {
            m_cconn.getTapSender().sendDialog(80L);
        }

        // start by showing zero
        m_currentCt = 0;
        m_format = new DecimalFormat(FORMAT_STRING);
        m_compressionformat = new DecimalFormat(COMPRESSION_FORMAT_STRING);
        m_percentFormat = new DecimalFormat(PERCENTAGE_FORMAT_STRING);
        ResourceMgr resMgr = ResourceMgr.getInstance();
        m_ct = new int[NUM_CYCLES];
        m_labels = new JLabel[m_ct.length];
        KeyboardMgr.getInstance().getKeyboard().getKeyboardSize();
        Font font = m_cconn.getActualFont();
        JPanel cp = new JPanel();
        GridBagLayout gbLayout = new GridBagLayout();
        cp.setLayout(gbLayout);
        GridBagConstraints gbc = new GridBagConstraints();
        // initialize gbc
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.insets = new Insets(3, 3, 3, 3);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 0;
        gbc.weighty = 0;
        // Pooled list and buffer are reused for every row, so each loop pass empties them before
        // adding the row index.
        ArrayList args = ArrayListStringBufferPool.getInstance();
        JLabel currentLabel;
        StringBuffer sb = StringBufferPool.getInstance();
        currentLabel = new JLabel(resMgr
                .getResourceString("performance.dlg.current"));
        currentLabel.setFont(font);
        gbLayout.setConstraints(currentLabel, gbc);
        cp.add(currentLabel);
        JLabel label;
        // Each row places a caption in column 0 and its value label in column 1, then returns to
        // column 0 on the next row.
        gbc.gridx++;
        m_currentLabel = new JLabel(DEFAULT_STRING);
        m_currentLabel.setFont(font);
        gbLayout.setConstraints(m_currentLabel, gbc);
        cp.add(m_currentLabel);
        gbc.gridx = 0;
        gbc.gridy++;
        for (int i = 0; i < m_ct.length; i++) {
            args.clear();
            sb.setLength(0);
            sb.append(i);
            args.add(sb);
            // The row index i is passed as the resource argument, so rows are captioned 0 through
            // NUM_CYCLES - 1.
            label = new JLabel(resMgr.getResourceString(
                    "performance.dlg.label", args));
            label.setFont(font);
            gbLayout.setConstraints(label, gbc);
            cp.add(label);
            gbc.gridx++;
            m_ct[i] = DEFAULT_VALUE;
            label = new JLabel(DEFAULT_STRING);
            label.setFont(font);
            m_labels[i] = label;
            gbLayout.setConstraints(label, gbc);
            cp.add(label);
            gbc.gridx = 0;
            gbc.gridy++;
        }
        // The buffers go back to their pools only after the loop, because every caption has
        // already been resolved to its text.
        StringBufferPool.recycle(sb);
        ArrayListStringBufferPool.recycle(args);
        label = new JLabel(resMgr.getResourceString("performance.dlg.total"));
        label.setFont(font);
        gbLayout.setConstraints(label, gbc);
        cp.add(label);
        gbc.gridx++;
        m_totalLabel = new JLabel(DEFAULT_STRING);
        m_totalLabel.setFont(font);
        gbLayout.setConstraints(m_totalLabel, gbc);
        cp.add(m_totalLabel);

        // The stats panel and the OK panel each span both columns; the utilization and ratio
        // labels stay null, so clearValues and changeCycles skip them.
        gbc.gridwidth = 2;
        gbc.gridy++;
        gbc.gridx = 0;
        JPanel stats = new JPanel(new FlowLayout(FlowLayout.CENTER, 15, 5));

        gbLayout.setConstraints(stats, gbc);
        cp.add(stats);
        gbc.gridwidth = 1;
        m_SSPUtilizedLabel = null;
        m_ArmUtilizedLabel = null;
        m_netwotkUtilizedLabel = null;
        m_compressionRatioLabel = null;
        gbc.gridx = 0;
        gbc.gridy++;

        gbc.gridwidth = 2;
        JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
        m_okButton = new JButton(resMgr.getResourceString("ok.btn"));
        m_okButton.setMnemonic(resMgr.getResourceChar("ok.btn.mnemonic"));
        m_okButton.setFont(font);
        // Making OK the default button lets Enter close the dialog through actionPerformed.
        getRootPane().setDefaultButton(m_okButton);
        m_okButton.addActionListener(this);
        okPanel.add(m_okButton);

        gbLayout.setConstraints(okPanel, gbc);
        cp.add(okPanel);

        getContentPane().add("Center", cp);

        // set default values
        clearValues();
        // pack frame
        setResizable(true);
        pack();
        // position dialog on screen
        initPosition();
    }

    /**
     * Serialization is refused outright, even though Swing components are Serializable, so any
     * attempt to write or read this dialog fails.
     */
    private void writeObject(ObjectOutputStream output) throws IOException {
        throw new NotSerializableException("Not serializable");
    }

    private void readObject(ObjectInputStream input) throws IOException {
        throw new NotSerializableException("Not serializable");
    }

    /**
     * this dialog MUST NOT be modal !!
     */

    public void endDialog() {
        // The connection is told first, so it can react while the dialog is still showing.
        m_cconn.onPerformanceComplete();
        // hide dialog
        super.endDialog();
    }

    public void clearValues() {
        synchronized (PerformanceDialog.class) {
            m_totalLabel.setText(DEFAULT_STRING);
            m_currentCt = 0;
            m_currentLabel.setText(DEFAULT_STRING);
            if (m_SSPUtilizedLabel != null) {
                m_SSPUtilizedLabel.setText(DEFAULT_PERCENTAGE);
            }
            if (m_ArmUtilizedLabel != null) {
                m_ArmUtilizedLabel.setText(DEFAULT_PERCENTAGE);
            }
            if (m_netwotkUtilizedLabel != null) {
                m_netwotkUtilizedLabel.setText(DEFAULT_PERCENTAGE);
            }
            // The compression totals are reset only together with their label; while the label is
            // null they are left untouched here.
            if (m_compressionRatioLabel != null) {
                m_compressionRatioLabel
                        .setText(DEFAULT_COMPRESSION_STRING);
                m_compressedTotal = 0;
                m_uncompressedTotal = 0;
            }
            for (int i = 0; i < m_ct.length; i++) {
                m_ct[i] = DEFAULT_VALUE;
                m_labels[i].setText(DEFAULT_STRING);
            }
        }
    }

    /**
     * Stores the running count that changeCycles will move into slot 0 at the next boundary.
     */
    public void changeCutrentCycle(int i) {
        m_currentCt = i;
        m_currentLabel.setText("" + m_currentCt);
    }

    public void changeCPUUtilization(double SSPUtilized, double ArmUtilized,
            double NetwotkUtilized, double CompressionRatio,
            double LocalCompressionRatio, long compressedTotal,
            long uncompressedTotal) {}

    public void changeCycles() {
        synchronized (PerformanceDialog.class) {
            double compressionRatio = COMPRESSION_DEFAULT_VALUE;
            int total = 0;

            // A cycle with no compressed bytes shows the neutral ratio 1 instead of dividing by
            // zero; for example, 3000 uncompressed over 1000 compressed gives 3.
            if (m_compressedTotal == 0) {
                compressionRatio = COMPRESSION_DEFAULT_VALUE;
            } else {
                compressionRatio = (double) m_uncompressedTotal
                        / (double) m_compressedTotal;
            }
            // Walking from the end down to slot 1 copies each older value before it is
            // overwritten, and the oldest value drops off. Walking upward would copy slot 0 into
            // every slot.
            for (int i = m_ct.length - 1; i > 0; i--) {
                m_ct[i] = m_ct[i - 1];
                total += m_ct[i];
                m_labels[i].setText("" + m_ct[i]);
            }

            m_ct[WORKING_INDEX] = m_currentCt;
            total += m_ct[WORKING_INDEX];
            m_labels[WORKING_INDEX].setText("" + m_ct[WORKING_INDEX]);

            // Average over the whole window: [7,5,3,0,…] sums to 15, and 15/10 shows as "1.5".
            String avg = m_format.format((double) total
                    / (double) m_ct.length);
            m_totalLabel.setText(avg);

            // The running count restarts at zero for the next cycle.
            m_currentCt = WORKING_INDEX;
            m_currentLabel.setText("" + WORKING_INDEX);

            String temp = m_compressionformat.format(compressionRatio);
            if (m_compressionRatioLabel != null) {
                m_compressionRatioLabel.setText(temp);
                m_compressedTotal = 0;
                m_uncompressedTotal = 0;
            }
        }
    }

    /**
     * Amounts only accumulate here; they are read and reset at the next changeCycles.
     */
    public void changeCount(int compressedAmount, int uncompressedAmount) {
        synchronized (PerformanceDialog.class) {
            m_compressedTotal += compressedAmount;
            m_uncompressedTotal += uncompressedAmount;
        }
    }

    /**
     * The OK button is the only source this listener is registered on.
     */
    public void actionPerformed(ActionEvent e) {
        onOK();
    }

    /**
     * Updates only the label; m_currentCt, which changeCycles uses, is unchanged.
     */
    public void displayCurrent(int i) {
        m_currentLabel.setText("" + i);
    }

    /**
     * Copies ct.length entries, so ct must not be longer than NUM_CYCLES; the average label is not
     * recomputed.
     */
    public void displayCycle(int[] ct) {
        for (int i = 0; i < ct.length; i++) {
            m_ct[i] = ct[i];
            m_labels[i].setText("" + m_ct[i]);
        }
    }

    public void displayAvg(String avg) {
        m_totalLabel.setText(avg);
    }
}

/*
 * Records host names paired with public keys, one "hostname key" line per host, in a file, and
 * checks a presented key against those lines. isKnownHostInfo reads the file from the top and
 * stops at the first line that either matches exactly or starts with the host name and a space, so
 * the earliest relevant line decides the result. addHostInfo appends a line only when that check
 * finds no line for the host at all. One lazily created instance is shared, and its file methods
 * are synchronized on it.
 */
package com.dalrator.helper;

import com.dalrator.kvm.LogWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class KnownHosts {

    private static KnownHosts instance;
    private static final String KNOWN_HOSTS_FILE = "jrc2_known_hosts";
    private String user_known_hosts_file;
    protected static LogWriter khlog = new LogWriter(KnownHosts.class.getName());

    public static KnownHosts getInstance() {
        if (instance == null) {
            instance = new KnownHosts();
        }
        return instance;
    }

    private KnownHosts() {
        // The file name is appended with no separator added, so the home directory string must
        // already end with one.
        user_known_hosts_file = new String(Helper.getUserHomeDir() + KNOWN_HOSTS_FILE);
    }

    public synchronized boolean hostInfoExists() {
        File f = new File(user_known_hosts_file);
        if (!f.exists() || f.isDirectory()) {
            return false;
        }
        return true;
    }

    /**
     * Generates full/partial/no match for a host key.
     */
    public synchronized KnownHostsMatchStatus isKnownHostInfo(String hostname, String pub_key) {
        // Starts as failure, which is also the result when the file cannot be read, for example
        // before any host has been added.
        KnownHostsMatchStatus match_status = new KnownHostsMatchStatus(MatchStatus.MATCH_FAILURE);
        String host_pub_key_entry = null;
        String line;
        int line_number = 0;

        try {
            BufferedReader read = new BufferedReader(new FileReader(user_known_hosts_file));
            try {
                host_pub_key_entry = new String(hostname + " " + pub_key);
                while ((line = read.readLine()) != null) {
                    ++line_number;
                    if (line.equals(host_pub_key_entry)) {
                        match_status.setMatchStatus(MatchStatus.MATCH_SUCCESS);
                        match_status.setMatchLineNum(line_number);
                        break;
                    }
                    // Tested after the exact comparison, so a line "host K" yields success for key
                    // K but partial for any other key; the line number recorded is 1-based.
                    if(line.startsWith(hostname + " ")){
                        match_status.setMatchStatus(MatchStatus.MATCH_PARTIAL);
                        match_status.setMatchLineNum(line_number);
                        break;
                    }
                }
            } finally {
                read.close();
            }
        } catch (IOException e) {
            if (khlog.isInfoLoggingEnabled()) {
                khlog.info("Could not check for a known host match for : " + hostname);
            }
        }
        return match_status;
    }

    /**
     * Add entry into known host file.
     */
    public synchronized void addHostInfo(String hostname, String pub_key)
            throws IOException {
        // A partial match also blocks the append, so a host presenting a new key keeps only its
        // old line.
        if (isKnownHostInfo(hostname, pub_key).getMatchStatus() == MatchStatus.MATCH_FAILURE) {
            try {
                BufferedWriter write = new BufferedWriter(new FileWriter(user_known_hosts_file, true));
                try {
                    write.write(hostname + " " + pub_key);
                    write.newLine();
                } finally {
                    write.close();
                }
            } catch (IOException e) {
                if (khlog.isInfoLoggingEnabled()) {
                    khlog.info("Could not add a known host for : " + hostname);
                }
                // Logged and then rethrown, so the caller still learns that the entry was not
                // written.
                throw e;
            }
        }
    }

    /**
     * Returns the path to the known hosts filename.
     */
    public String getKnownHostsFilename() {
        return this.user_known_hosts_file;
    }
}

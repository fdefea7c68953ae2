/*
 * Pairs a MatchStatus with the 1-based line of the known-hosts entry that produced it. The line
 * stays -1 unless a match sets it, so a failure from isKnownHostInfo carries -1.
 */
package com.dalrator.helper;

public class KnownHostsMatchStatus {
    private MatchStatus status;
    private int lineNum = -1;
    
    public KnownHostsMatchStatus(MatchStatus status){
        this.status = status;
    }
    public KnownHostsMatchStatus(MatchStatus status, int lineNum){
        this.status = status;
        this.lineNum = lineNum;
    }
    
    public void setMatchLineNum(int lineNum){
        this.lineNum = lineNum;
    }
    public int getMatchLineNumber(){
        return lineNum;
    }
    public void setMatchStatus(MatchStatus status){
        this.status = status;
    }
    public MatchStatus getMatchStatus(){
        return status;
    }
}

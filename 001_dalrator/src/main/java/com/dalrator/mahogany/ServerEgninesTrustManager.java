/*
 * Wraps the platform's default X.509 trust manager and adds fallbacks for server certificates it
 * rejects. Client checks and accepted issuers pass straight through to the delegate, and client
 * failures are logged and rethrown. When the delegate rejects a server chain of exactly one
 * certificate, that certificate is checked against a certificate and fingerprint supplied through
 * the CConn, or against a fingerprint option when no certificate is supplied, and then against the
 * known hosts file; any match returns. Each validation problem is reported to the CConn as it is
 * found, and every case left unresolved ends in CConn.showTrustManager with the chain and the
 * original exception.
 */
package com.dalrator.mahogany;

import com.dalrator.helper.Helper;
import com.dalrator.helper.KnownHosts;
import com.dalrator.helper.KnownHostsMatchStatus;
import com.dalrator.helper.MatchStatus;
import com.dalrator.kvm.LogWriter;
import com.dalrator.resmgr.ResourceMgr;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JFrame;

public class ServerEgninesTrustManager implements X509TrustManager 
{

    /*
     * The delegate
     */
    private X509TrustManager trustManager;
    
    /**
     * parent object
     */
    private JFrame parent = null;
    
    private CConn m_cconn;

    protected static LogWriter s_log = new LogWriter(ServerEgninesTrustManager.class.getName());
    
    /**
     * Creates a trust manager that delegates to the default JSSE X509TrustManager.
     * 
     * @param cconn the connection
     * @throws GeneralSecurityException if no X509TrustManager is available
     */
    public ServerEgninesTrustManager(CConn cconn) throws GeneralSecurityException 
    {
    	m_cconn = cconn;
        // create a "default" JSSE X509TrustManager.
        
        TrustManagerFactory factory = TrustManagerFactory.getInstance(
            TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the platform's default trust material.
        factory.init((KeyStore)null);
        
        TrustManager[] trustmanagers = factory.getTrustManagers();
        // The first X509TrustManager the factory returns becomes the delegate; if there is none,
        // the constructor fails.
        for(int i = 0; i < trustmanagers.length; ++i)
        {
            TrustManager tm = trustmanagers[i];
            if (tm instanceof X509TrustManager)
            {
                trustManager = (X509TrustManager) tm;
                return;
            }            
        }
        
        throw new GeneralSecurityException("Couldn't initialize");
    }
    
    public X509Certificate[] getAcceptedIssuers() 
    { 
    	return this.trustManager.getAcceptedIssuers(); 
    }

    	public void checkClientTrusted(X509Certificate[] chain, String authType)
    		throws CertificateException 
    	{
    		try
    		{
    			trustManager.checkClientTrusted(chain, authType);
    			
    			if (s_log.isDebugLoggingEnabled())
    			{
    				s_log.debug("Running client is trusted");
    			}
    		}
    		catch(CertificateException e)
    		{
    			if (s_log.isDebugLoggingEnabled())
    			{
    				s_log.debug("Running client is NOT trusted");
    			}
    			throw e;
    		}
    	}

	/**
	 * This method throws no CertificateException itself; what follows for an unresolved chain is
	 * decided by showTrustManager.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType) 
	{
		if (s_log.isDebugLoggingEnabled())
		{
		    s_log.debug("Running server is trusted");
		    if (chain == null || chain.length == 0)
		    {
			    s_log.debug("No chain is given");				
		    }			
		}
		
		try
		{
			trustManager.checkServerTrusted(chain, authType);
			
			if (s_log.isDebugLoggingEnabled())
			{
			    s_log.debug("Running server is trusted");
			}
		} 
		catch(CertificateException e)
		{			
			// Only single-certificate chains, such as a self-signed server certificate, get the
			// fallback checks; longer chains go straight to showTrustManager.
			if (chain != null && chain.length == 1)
			{
			    String certFingerprint = null;
			    KnownHosts known_hosts = KnownHosts.getInstance();

			    // Check JNLP params first.
			    String serverCertJNLP = null;

				// A server certificate supplied to the connection selects the first branch;
				// otherwise only the fingerprint option is tried.
				serverCertJNLP = m_cconn.getServerCert();

			    if (serverCertJNLP != null)
			    {
				X509Certificate cert = chain[0];
				ResourceMgr rm = ResourceMgr.getInstance();
				CConn cc = m_cconn;

				X509Certificate jnlpCert = null;
				PublicKey jnlpPubKey = null;
				// Starts true and is cleared by each failed step below. The steps keep running
				// after a failure, so one handshake can raise several validation reports.
				boolean jnlpCertValid = true;
				
				String serverCertFPJNLP = 
					cc.getServerCertFingerprint();
				// A missing expected fingerprint is reported at once. The later comparisons skip
				// on null, and the final acceptance test only reads this value when jnlpCertValid
				// is still true, which cannot be the case here.
				if (serverCertFPJNLP == null)
				{
					jnlpCertValid = false;
					if (s_log.isErrorLoggingEnabled())
					{
					    s_log.error("JNLP fingerprint not available.");
					}
					
					cc.onSelfSignedCertValidationFailure(
					    rm.getResourceString("selfsigned.cert.validation.jnlp.fingerprint_err"), null);					
				}

				try
				{
					// Fingerprint of the certificate actually presented in the handshake; it is
					// reused below for comparison and for the known hosts lookup.
					certFingerprint = 
						Helper.generateCertFingerprint(cert);
				}
				catch(Exception ex)
				{
					jnlpCertValid = false;
					if (s_log.isErrorLoggingEnabled())
					{
					    s_log.error("Exception encountered, could not generate " +
						"fingerprint for the TLS handshake cert.");
					}
					
					cc.onSelfSignedCertValidationFailure(
					    rm.getResourceString("selfsigned.cert.validation.jnlp.cert.fingerprint_err"), null);					
				}

				
				try
				{
					// The supplied certificate text is turned into bytes and parsed as an X.509
					// certificate. Its public key is what the presented certificate is verified
					// against.
					byte[] derCert = serverCertJNLP.getBytes();
					ByteArrayInputStream bs = 
						new ByteArrayInputStream(derCert);
					CertificateFactory certificatefactory =
						CertificateFactory.getInstance("X.509");
					jnlpCert = 
						(X509Certificate)certificatefactory.
						generateCertificate(bs);
					jnlpPubKey = jnlpCert.getPublicKey();
				}
				catch(Exception ex)
				{
					jnlpCertValid = false;
					if (s_log.isErrorLoggingEnabled())
					{
					    s_log.error("Exception encountered, could not " +
						"retrieve JNLP cert from JNLP cert data.");
					}
					
					cc.onSelfSignedCertValidationFailure(
					    rm.getResourceString("selfsigned.cert.validation.jnlp.cert.validation_err"), null);					
					
				}
				
				String certFpJnlp = null;

				try
				{
					// Fingerprint of the supplied certificate, compared with the expected
					// fingerprint to detect supplied data that does not agree with itself.
					certFpJnlp = 
						Helper.generateCertFingerprint(jnlpCert);
				}
				catch(Exception ex)
				{
					jnlpCertValid = false;
					if (s_log.isErrorLoggingEnabled())
					{
					    s_log.error("Exception encountered, could not generate "+
							"fingerprint for the JNLP cert.");
					}
					
					cc.onSelfSignedCertValidationFailure(
					    rm.getResourceString("selfsigned.cert.validation.jnlp.cert.fingerprint_err"), null);					
				}
				
				// A mismatch is reported but does not clear jnlpCertValid; acceptance still fails
				// because the final test repeats the comparison.
				if (serverCertFPJNLP != null && !serverCertFPJNLP.equals(certFpJnlp))
				{					
					if (s_log.isErrorLoggingEnabled())
					{
					    s_log.error("Corrupted JNLP cert data: JNLP fingerprint " +
							"is not the same as JNLP cert fingerprint.");
					}
					
					cc.onSelfSignedCertValidationFailure(
					    rm.getResourceString("selfsigned.cert.validation.jnlp.fingerprint_mismatch"), 
					    serverCertFPJNLP);
				}
				
				try
				{
					// Checks that the presented certificate is signed by the supplied
					// certificate's key; for a self-signed certificate identical to the supplied
					// one, this succeeds.
					cert.verify(jnlpPubKey);
				}
				catch(Exception ex)
				{
					jnlpCertValid = false;
					if (s_log.isErrorLoggingEnabled())
					{
					    s_log.error("Exception encountered, could not verify " +
						    "self-signed cert.");
					}
					
					cc.onSelfSignedCertValidationFailure(
				        rm.getResourceString("selfsigned.cert.validation.jnlp.cert.validation_err"),null);			
				}
				// Reports when the presented certificate is not the one the expected fingerprint
				// names, passing its fingerprint for display.
				if (serverCertFPJNLP != null && !serverCertFPJNLP.equals(certFingerprint))
				{
					if (s_log.isErrorLoggingEnabled())
					{
					    s_log.error("JNLP cert fingerprint is not the same " + 
							"as TLS cert fingerprint.");
					}
					
					cc.onSelfSignedCertValidationFailure(
					    rm.getResourceString("selfsigned.cert.validation.jnlp.fingerprint_unknow_cert"),
						certFingerprint);
				}
				
					// Accepts only when every step succeeded, the expected fingerprint equals both
					// computed fingerprints, and no known hosts information exists. For example,
					// if all three fingerprints are equal but known hosts information is present,
					// the flow falls through to the known hosts lookup and reuses the fingerprint
					// already computed.
					if (jnlpCertValid
						&& serverCertFPJNLP.equals(certFpJnlp)
						&& serverCertFPJNLP.equals(certFingerprint)
						&& !known_hosts.hostInfoExists())
				{
				    return;				    
				}
			    } // jnlp param exists
			    else
			    {
				// check the option given fingerprint against the
				// provided server cert, if given.
				String certFingerprintOption = 
				    m_cconn.getServerCertFingerprint();
    			    
				// Without a supplied certificate, a matching fingerprint option alone accepts the
				// presented certificate. A mismatch or an exception falls through to the known
				// hosts check.
				if (certFingerprintOption != null)
				{
				    try
				    {
					certFingerprint = 
					    Helper.generateCertFingerprint(chain[0]);

					if (certFingerprintOption.equals(certFingerprint))
					{						
					    return;
					}
				    }
				    catch(Exception ex)
				    {
					if (s_log.isInfoLoggingEnabled())
					{
					    s_log.info("Exception encountered, could not " +
						"check fingerprint option with the provided cert " +
						"fingerprint.");
					}
				    }
				}					
			    }// no jnlp parameter
			    
				// check the cert fingerprint in the known hosts file.
				if (known_hosts.hostInfoExists())
				{
				    try
				    {
					// Computed here only when neither earlier branch produced it.
					if (certFingerprint == null)
					{
						certFingerprint = 
							Helper.generateCertFingerprint(chain[0]);
					}

					// Looks up the pair of host address and fingerprint. Success accepts; a
					// partial match is logged and reported with the known hosts file name and the
					// matching line number; any other status falls through.
					KnownHostsMatchStatus khms =
						known_hosts.isKnownHostInfo(m_cconn.geHostAddr().toString(), 
						    certFingerprint);
					
					if (khms.getMatchStatus() == MatchStatus.MATCH_SUCCESS)
					{						
					    return;						
					}					
					else if (khms.getMatchStatus() == MatchStatus.MATCH_PARTIAL)
					{
					    if (s_log.isErrorLoggingEnabled())
					    {
						s_log.error("Partial match in known host " + 
						    "information for: " + 
						    m_cconn.geHostAddr().toString());
					    }

					    // partial match, report the known host failure
					    m_cconn.onKnownHostFailure(
						certFingerprint, known_hosts.getKnownHostsFilename(),						
						khms.getMatchLineNumber() );
					}
				    }
				    catch(Exception ex)
				    {
					// Lookup errors are only logged, which leaves the decision to
					// showTrustManager.
					if (s_log.isInfoLoggingEnabled())
					{
					    s_log.info("Exception encountered, could not check " + 
						"known hosts file for match.");
					}
				    }				    
				} // hostinfo exists
		    } // single cert chain
			
			// Reached by every chain the delegate rejected and no fallback accepted. parent is
			// never assigned in this class, so it is passed as null.
			m_cconn.showTrustManager(parent, chain, e);			
		}
    }
}

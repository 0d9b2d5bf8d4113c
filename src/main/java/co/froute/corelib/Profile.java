package co.froute.corelib;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One SIP account's settings. A new profile has incoming calls on, a 600 registration expiry, UDP
 * keepalives every 15 and a global IP on Wi-Fi; its texts and codec lists are empty.
 */
public class Profile implements Serializable {
	/**
	 * A fixed id lets saved settings files still deserialize after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1L;

	public String AccountName = "";
	public String Username = "";
	public String Password = "";
	public String Displayname = "";
	public String Domain = "";
	public String Proxy = "";
	public String Authuser = "";
	public String VoicemailNo = "";
	public String DTMFMode = "";
	public String Transport = "";
	public String StunServer = "";
	/**
	 * These are saved with the profile, so they must stay serializable.
	 */
	public ArrayList<String> WifiCodecs = new ArrayList<String>();
	public ArrayList<String> Codecs3G = new ArrayList<String>();
	public boolean IncomingCalls = true;
	public boolean EnableUdpKeepalives = true;
	public boolean GlobalIP = true;
	public boolean GlobalIP3g = false;
	public boolean StunEnabled = false;
	public boolean Stun3GEnabled = false;
	public boolean active = false;
	public int RegExpiry = 600;
	public int UdpInterval = 15;
	/**
	 * Nothing sets this here; NewSipAccounts assigns it. A bare new Profile gets 0.
	 */
	public int ProfileId;

	/**
	 * Hands the whole profile to the SIP engine, which takes the new settings for its account when
	 * it holds one.
	 */
	public void applyChanges() {
		SipEngine.getInstance().updateProfile(this);
	}
}

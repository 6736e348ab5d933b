/*
 * Keeps the app's login status, e-mail, allowed parallel sessions and offline timeout. decode
 * updates these fields from a server reply string. load and save persist them as one line of
 * uppercase hex in the app's files directory. That line is XOR-masked with a key built from hashes
 * of the device serial number and checked by a hash of the payload plus that serial. The activity
 * constructor reads the file at once; load and save both dereference eduMatrixActivity, which only
 * that constructor sets.
 */
package pl.qualanix.edumatrix.protaction;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LoginState {
	private EdumatrixActivity eduMatrixActivity = null;
	private int paralellSessions = 1;
	private int timeoutInSeconds = 0;
	private String email = "";
	private boolean logged = false;
	private String theNewestVersion = null;
	
	/**
	 * Shared by load and save; a valid file holds one 240-character hex line.
	 */
	private static final String FILE_NAME="Edumatrix.email";
	
	public LoginState(){
	}
	
	@Override
	public boolean equals(Object obj){
		boolean ret_val = false;
		
		if(obj.getClass().equals(LoginState.class)){
			LoginState loginState = (LoginState) obj;
			ret_val = (logged==loginState.logged) && (email.equals(loginState.email));
		}
		
		return ret_val;
	}
	
	public LoginState(EdumatrixActivity eduMatrixActivity){
		this.eduMatrixActivity = eduMatrixActivity;
		load();
	}
	
	@SuppressLint("SimpleDateFormat")
	public boolean decode(String result){
		boolean fl = true;
		
		String s[];
		// Reset to 10800 s (three hours) on every call, so only an E1 or E3 reply carrying
		// timestamps can shorten it.
		timeoutInSeconds = 10800;
		// A null reply counts as logged in; any text containing "Exception" counts as logged out.
		if(result==null){
			logged = true;
		}else if(result.contains("Exception")){
			logged = false;
		}else{
			// Runs of '=' act as one separator and exactly two parts are required; the
			// 15-character check guarantees that indices 13 and 14 exist.
			s=result.split("[=]+");
			if(s.length==2 && s[0].length()>=15 && s[0].substring(0, 13).equalsIgnoreCase("Message code ")){
				theNewestVersion = null;
				switch(s[0].charAt(13)){
				case 'E':
					logged = false;
					int pos = s[1].indexOf(',');
					if(pos>0){
						// The version runs from index 2 of the payload up to the first comma.
						theNewestVersion =s[1].substring(2, pos);
					}
					/* the last 50 characters hold the server time and the session expiry time */
					if(s[1].length()>=50
					   && (s[0].charAt(14)=='1' || s[0].charAt(14)=='3')){
						try{
							// The last 50 payload characters hold two 19-character "yyyy-MM-dd
							// HH:mm:ss" stamps 12 characters apart: the server's current time,
							// then the expiry. On a ParseException the timeout stays at 10800.
							int new_timeout = getTimeLeftInSeconds(s[1].substring(s[1].length()-50, s[1].length()-31),s[1].substring(s[1].length()-19));
							// Clamped to 3..10800. For example, now 12:00:00 and expiry 13:00:00
							// give 3601, which becomes the timeout; an expiry 5 s in the past
							// gives -4, which is raised to 3.
							timeoutInSeconds = Math.max(Math.min(timeoutInSeconds, new_timeout), 3);
						}catch(ParseException e){
							e.printStackTrace();
						}
					}
					switch(s[0].charAt(14)){
					case '0':
					case '1':
					case '3':
						logged = true;
						break;
					case '2':
					case '4':
					case '5':
					case '6':
					case '7':
						logged = false;
						break;
					default:
						logged = false;
						fl = false;
						break;
					}
					break;
				case 'S':
					// Category S accepts codes 0 to 2 and leaves logged unchanged.
					switch(s[0].charAt(14)){
					case '0':
						break;
					case '1':
						break;
					case '2':
						break;
					default:
						fl = false;
					}
					break;
				case 'G':
					// Category G always logs out; only codes 0 and 1 count as recognised.
					switch(s[0].charAt(14)){
					case '0':
						logged = false;
						break;
					case '1':
						logged = false;
						break;
					default:
						logged = false;
						fl = false;
					}
					break;
				default:
					fl = false;
					break;
				}
			}else{
				fl = false;
			}
		}

		return fl;
	}
	
	/**
	 * Returns true only when the file exists and passes every check; a missing file returns false
	 * and leaves the fields untouched. On any error the e-mail is cleared, but fields parsed
	 * before the failing check keep their new values.
	 */
	public boolean load(){
		boolean ret_val = false;
		File f = new File(eduMatrixActivity.getFilesDir(), FILE_NAME);
		if(f.exists()){
			ret_val = true;
			
			FileReader fr=null;
			BufferedReader br=null;
			try{
				fr = new FileReader(f);
				br = new BufferedReader(fr);
				
				String s = br.readLine();
				// isHex accepts only uppercase digits, so a lowercase file is rejected.
				if(s==null
				   || s.length()!=240
				   || ! isHex(s)){
					throw new Exception("Invalid code in file!");
				}
				if(br.readLine()!=null){
					throw new Exception("Extra code in file!");
				}
				
				// The key is the hashes of the serial number followed by 0 to 4, concatenated.
				// save builds the same key, so a file written on another device fails the hash
				// check.
				StringBuilder sb = new StringBuilder();
				for(int i=0;i<5;++i){
					sb.append(EdumatrixActivity.sha1(new StringBuilder().append(eduMatrixActivity.serialNr()).append(i).toString()));
				}
				// XOR is its own inverse, so masking again with the same key restores the payload
				// that save wrote.
				String www=mixHex(s,sb.toString());
				// The first 200 characters are the padded payload; the rest must equal the hash of
				// that payload plus the serial.
				String sha1=EdumatrixActivity.sha1(new StringBuilder().append(www.substring(0, 200)).append(eduMatrixActivity.serialNr()).toString());
				if(!sha1.equals(www.substring(200)))
					throw new Exception("Hash does not much");
				
				// Layout: char 0 is the logged flag, 1-4 the session count, 5-9 the timeout in
				// seconds, 10-11 the e-mail byte length, then the e-mail bytes.
				logged = www.charAt(0)=='1';
				if(!logged && www.charAt(0)!='0'){
					throw new Exception("Unknown email state");
				}
				paralellSessions = Integer.parseInt(www.substring(1,5),16);
				if(paralellSessions>10000)
					throw new Exception("To many paralell sessins");
				timeoutInSeconds = Integer.parseInt(www.substring(5,10),16);
				if(timeoutInSeconds>=(24*60*60))
					throw new Exception("Invalid offline timeout");
				int l = Integer.parseInt(www.substring(10,12),16);
				if(l>250)
					throw new Exception("Too long e-mail");
				// hexToString counts bytes, so byte 6 starts at hex character 12, right after the
				// length field.
				email=hexToString(www,6,6+l);
			}catch(Exception e){
				email="";
				ret_val = false;
				e.printStackTrace();
			}finally{
				try{
					if(br!=null){
						br.close();
					}
					if(fr!=null){
						fr.close();
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		
		return ret_val;
	}
	
	/**
	 * Returns false if any step throws. FileWriter replaces the previous file contents, and the
	 * layout and key match what load expects.
	 */
	public boolean save(){
		boolean ret_val = false;
		File f = new File(eduMatrixActivity.getFilesDir(), FILE_NAME);
		FileWriter fw=null;
		BufferedWriter bw=null;
		try {
			fw = new FileWriter(f);
			bw = new BufferedWriter(fw);
			
			String email_hex = strToHex(email);
			StringBuilder sb =new StringBuilder();
			sb.append(logged?"1":"0")
			      .append(String.format(Locale.getDefault(),"%04X",paralellSessions))
			      .append(String.format(Locale.getDefault(),"%05X",timeoutInSeconds))
			      .append(String.format(Locale.getDefault(),"%02X%s",email_hex.length()/2,email_hex));
			
			// Before padding the payload is 12 plus twice the e-mail byte count, so it is always
			// even and pairs of "00" land exactly on 200 when the e-mail fits.
			while(sb.length()<200){
				sb.append("00");
			}

			sb.append(EdumatrixActivity.sha1(new StringBuilder().append(sb.toString()).append(eduMatrixActivity.serialNr()).toString()));
			
			StringBuilder sbKey=new StringBuilder();
			for(int i=0;i<5;++i){
				sbKey.append(EdumatrixActivity.sha1(new StringBuilder().append(eduMatrixActivity.serialNr()).append(i).toString()));
			}

			bw.write(mixHex(sb.toString(),sbKey.toString()));
			
			ret_val = true;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				if(bw!=null){
					bw.flush();
					bw.close();
				}
				if(fw!=null){
					fw.close();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		return ret_val;
	}
	
	public int getParalellSessions() {
		return paralellSessions;
	}
	public int getTimeoutInSeconds() {
		return timeoutInSeconds;
	}
	public boolean isLogged() {
		return logged;
	}

	public void logout(){
		logged=false;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public String getTheNewestVersion() {
		return theNewestVersion;
	}
	
	/**
	 * XORs two hex strings byte by byte, treating the shorter one as zero-padded, so the output
	 * has the longer length; for example "0F" and "F0A1" give "FFA1". Returns null when either
	 * length is odd.
	 */
	private static String mixHex(String source1, String source2){
		String ret_val=null;
		
		StringBuilder sb=new StringBuilder();
		int s1 = source1.length();
		int s2 = source2.length();
		int b1,b2;
		if(s1%2==0 && s2%2==0){
			for(int i=0,m=Math.max(s1, s2);i<m;i+=2){
				b1=0;b2=0;
				if(i<s1){
					b1=Integer.parseInt(source1.substring(i,i+2),16);
				}
				if(i<s2){
					b2=Integer.parseInt(source2.substring(i,i+2),16);
				}
				sb.append(String.format(Locale.getDefault(),"%02X",b1^b2));
			}
			ret_val = sb.toString();
		}
		
		return ret_val;
	}
	
	/**
	 * Uses the platform default charset. Negative bytes format as two's complement, so -1 becomes
	 * "FF", and the output is uppercase to match isHex.
	 */
	private static String strToHex(String s){
		StringBuilder ret_val=new StringBuilder();
		byte b[]=s.getBytes();
		for(int i=0;i<b.length;++i){
			ret_val.append(String.format(Locale.getDefault(),"%02X",b[i]));
		}
		return ret_val.toString();
	}
	
	/**
	 * start and stop are byte indices, and byte i reads hex characters 2i and 2i+1; decoding uses
	 * the default charset, mirroring strToHex.
	 */
	private static String hexToString(String s,int start,int stop){
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		int x;
		for(int i=start;i<stop;++i){
			x=Integer.parseInt(s.substring(i*2,i*2+2),16);
			bo.write(x);
		}
		return bo.toString();
	}
	
	/**
	 * An empty string returns true.
	 */
	private static boolean isHex(String hex){
		boolean ret_val = true;
		char c;
		for(int i=0;i<hex.length();++i){
			c=hex.charAt(i);
			if(!(c>='0' && c<='9') && !(c>='A' && c<='F')){
				ret_val= false;
				break;
			}
		}
		return ret_val;
	}
	
	@SuppressLint("SimpleDateFormat")
	private static int getTimeLeftInSeconds(String now_str, String time) throws ParseException{
		long now=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(now_str).getTime();
		long timeout=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		int diff = (int) (timeout-now);
		return diff/1000+1;
	}
}

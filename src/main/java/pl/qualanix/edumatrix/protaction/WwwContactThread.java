/*
 * Each instance posts one command to the server on its own thread and starts itself as soon as it
 * is constructed. run sets a static progress flag, calls post, and hands the extracted reply to
 * the activity's onThreadResult on the UI thread. post sends the command and e-mail as a UTF-8
 * form, adds fields depending on the command, and cuts the response down to the contents of the
 * response heading. Call setSerialNr before any login or logout command, because the device field
 * is read from that static.
 */
package pl.qualanix.edumatrix.protaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import pl.qualanix.edumatrix.R;

public class WwwContactThread extends Thread {
	/**
	 * Used for both the connect timeout and the wait for data.
	 */
	public static final int TIMEOUT_MS = 15000;

	private String command = null;
	private String email = null;
	/**
	 * Shared by all instances; it stays null until setSerialNr is called.
	 */
	private static String serialNr = null; 
	// data for file commands
	private String filename = null;
	private String source_filename = null;
	private String data = null;
	private int page_nr = 0;
	private boolean is_it_finish = false;
	
	private EdumatrixActivity eduMatrixActivity = null;

	/**
	 * Guarded by progressLock. Each run sets the flag at its start and clears it in its finally,
	 * whether or not other instances are still running.
	 */
	private static Object progressLock = new Object();
	private static boolean progress = false;
	
	public static void setSerialNr(String serialNr) {
		WwwContactThread.serialNr = serialNr;
	}

	public static boolean inProgress() {
		synchronized(progressLock){
			return progress;
		}
	}

	public WwwContactThread(EdumatrixActivity eduMatrixActivity, String command, String email){
		this.eduMatrixActivity = eduMatrixActivity;
		
		this.command = command;
		// Trimmed and lowercased with the default locale; a null e-mail stays null, and then no
		// email field is sent.
		this.email = email!=null?email.trim().toLowerCase(Locale.getDefault()):null;
		
		// All fields are set before start(), so the new thread sees them.
		start();
	}
	
	public WwwContactThread(EdumatrixActivity eduMatrixActivity, String command, String email,
			                String filename, String source_filename, String data,
			                int page_nr, boolean is_it_finish){
		this.eduMatrixActivity = eduMatrixActivity;
		
		this.command = command;
		this.email = email!=null?email.trim().toLowerCase(Locale.getDefault()):null;
		this.filename = filename;
		this.source_filename = source_filename;
		this.data = data;
		this.page_nr = page_nr;
		this.is_it_finish = is_it_finish;
		
		start();
	}
	
	@Override
	public void run() {
		try{
			// Cleared in the finally block, so the flag resets even if run ends with an exception.
			synchronized(progressLock){
				progress = true;
			}
			final String result = post(command);
			// Posted through runOnUiThread so that onThreadResult runs on the UI thread; without
			// an activity the reply is dropped.
			if(eduMatrixActivity!=null){
				eduMatrixActivity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						eduMatrixActivity.onThreadResult(result);
					}
				});
			}
		}finally{
			synchronized(progressLock){
				progress = false;
			}
		}
	}
	
	private String post(String command) {
		String ret_val;
		try {
			// The server.url system property overrides the default address.
			HttpPost httppost = new HttpPost(System.getProperty("server.url", "https://service.example/em/"));
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_MS);
		    HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_MS);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("command",command));
			if(email!=null)
				nameValuePairs.add(new BasicNameValuePair("email",email));
			// Login and logout send the device serial, and the two login commands also send the
			// app's version string resource.
			if(command.equals("logout_email")
			   || command.equals("login_email")
			   || command.equals("login_email_send")){
				nameValuePairs.add(new BasicNameValuePair("device",WwwContactThread.serialNr));
				if(command.equals("login_email")
				   || command.equals("login_email_send")){
					nameValuePairs.add(new BasicNameValuePair("apk_version",eduMatrixActivity.getString(R.string.version)));
				}
			}else if(command.equals("upload")){
				nameValuePairs.add(new BasicNameValuePair("filename",filename));
				nameValuePairs.add(new BasicNameValuePair("is_it_finish",is_it_finish?"true":"false"));
				nameValuePairs.add(new BasicNameValuePair("page_nr",String.valueOf(page_nr)));
				nameValuePairs.add(new BasicNameValuePair("data",data));
			}else if(command.equals("download") || command.equals("delete_file")){
				nameValuePairs.add(new BasicNameValuePair("filename",filename));
			}else if(command.equals("copy_file") || command.equals("rename_file")){
				nameValuePairs.add(new BasicNameValuePair("filename",filename));
				nameValuePairs.add(new BasicNameValuePair("source_filename",source_filename));
			}
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			String text_response =  EntityUtils.toString(response.getEntity());
			int begin_pos,end_pos;
			if(text_response.contains("<h1 id=\"response\">")
			    && text_response.contains("</h1>")){

				// 18 is the length of the opening tag. The text runs to the last closing tag, so
				// any earlier "</h1>" stays inside the result.
				begin_pos=text_response.indexOf("<h1 id=\"response\">");
				end_pos= text_response.lastIndexOf("</h1>");
				
				ret_val = text_response.substring(begin_pos+18,end_pos);
			}else{
				// skip leading non-ASCII bytes
				byte a[]=text_response.getBytes();
				int l=0;
				while(l<a.length && a[l]<0){
					++l;
				}
				ret_val = text_response.substring(l/2);
			}
		} catch (Exception e) {
			// Any failure becomes the exception's toString and reaches onThreadResult like a
			// normal reply; LoginState.decode treats text containing "Exception" as logged out.
			ret_val= e.toString();
		}
		
		return ret_val;
	}
}

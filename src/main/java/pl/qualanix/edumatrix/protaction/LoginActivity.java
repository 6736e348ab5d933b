/*
 * Shows the login screen: an email field, a login button and a read-only notice, all sized to the
 * display on each resume. A login starts a WwwContactThread with a command name and the email.
 * onThreadResult decodes the returned string into the inherited loginState and, when logged in and
 * not logging out, opens MainActivity with request code 0. onActivityResult handles MainActivity's
 * reply: it finishes on no data, sends a logout, or decodes a result. onPause copies the typed
 * email back and forces a logout when the state no longer equals a freshly built LoginState.
 */
package pl.qualanix.edumatrix.protaction;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.Toast;

import pl.qualanix.edumatrix.MainActivity;
import pl.qualanix.edumatrix.R;

public class LoginActivity extends EdumatrixActivity implements View.OnClickListener {

	/**
	 * Set in onResume, cleared in onDestroy, read through getInstance.
	 */
	protected static LoginActivity instance = null;

	private EditText editTextEmail = null;
	private Button buttonLogin = null;
	/**
	 * True only while a logout with a zero timeout is pending. It makes onThreadResult skip
	 * opening MainActivity and skip decoding results that contain "Exception". It is reset after
	 * any non-null result.
	 */
	private boolean loggingOut = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		editTextEmail = (EditText)findViewById(R.id.edit_text_email);

		buttonLogin = (Button)findViewById(R.id.button_let_login);
		buttonLogin.setOnClickListener(this);

		loginState = new LoginState(this);
		String email = loginState.getEmail();
		editTextEmail.setText(email);
		// Automatic login happens only when a network is connected and the stored state already
		// counts as logged in; otherwise the user must press the button.
		if (isNetworkAvailable()) {
			if (loginState.isLogged())
				new WwwContactThread(this, "login_email", email);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Storing the typed email first means an edited address makes the state differ from the
		// new LoginState below.
		String email = editTextEmail.getText().toString();
		loginState.setEmail(email);
		if (!loginState.equals(new LoginState(this))) {
			loginState.logout();
			loginState.save(); // if login state is changing, than login is needed
		}
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 0 is the code used by startActivityForResult in onThreadResult, so this
		// branch handles MainActivity's reply.
		if (requestCode == 0) {
			// return from MainActivity (with MainActivity.finish() or with data)
			if (data == null)
				this.finish();
			else {
				if (data.getBooleanExtra("Logout",false)) {
					// just logout
					new WwwContactThread(this, "logout_email", null);
					// A logout with a non-zero timeout leaves loggingOut false, so its result is
					// handled like an ordinary login result.
					loggingOut = (loginState.getTimeoutInSeconds() == 0);
				} else if (data.getStringExtra("ThreadResult") != null) {
					String result = data.getStringExtra("ThreadResult");
					loginState.decode(result); // do not do this if login failed?
					// The toast appears only when netMessageShown returns false for this result.
					if (!netMessageShown(result, true)) 
						Toast.makeText(this, result, Toast.LENGTH_LONG).show();			
				}			
			}
		} else {
			// Only a successful result that carries data is used. A null Email leaves the field
			// unchanged.
			if (resultCode == MainActivity.RESULT_OK && data!=null) {
				String email = data.getStringExtra("Email");
				if (email != null) // valid email (otherwise no change)
					editTextEmail.setText(email);
				String result = data.getStringExtra("ThreadResult");
				if (result != null)
					if (!netMessageShown(result))
						Toast.makeText(this, result, Toast.LENGTH_LONG).show();			
			}
		}
	}

	
	/**
	 * Sizes each child in pixels from the display. On a 1080x1920 display, right-aligned labels
	 * use 1080/25 = 43.2 px text.
	 */
	@SuppressLint("InlinedApi")
	protected void initPage() {
		GridLayout gridLayout = findViewById(R.id.login_window);

		Display display = getWindowManager().getDefaultDisplay();
		Point outSize = new Point();
		display.getSize(outSize);
			
		int width = outSize.x;
		int height = outSize.y;

		Paint paintFontRight = new Paint();
		paintFontRight.setColor(Color.BLACK);
		paintFontRight.setAntiAlias(true);
		paintFontRight.setStyle(Paint.Style.FILL);
		paintFontRight.setTextAlign(Paint.Align.RIGHT);
		paintFontRight.setTextSize(width / 25f);
		paintFontRight.setTypeface(Typeface.DEFAULT);
		
		Paint paintFontCenter = new Paint();
		paintFontCenter.setColor(Color.rgb(0xa0, 0x28, 0x14));
		paintFontCenter.setAntiAlias(true);
		paintFontCenter.setStyle(Paint.Style.FILL);
		paintFontCenter.setTextAlign(Paint.Align.CENTER);
		paintFontCenter.setTextSize(width / 22f);
		paintFontCenter.setTypeface(Typeface.DEFAULT_BOLD);
		
		Paint paintFontCenterSmall = new Paint();
		paintFontCenterSmall.setColor(Color.BLACK);
		paintFontCenterSmall.setAntiAlias(true);
		paintFontCenterSmall.setStyle(Paint.Style.FILL);
		paintFontCenterSmall.setTextAlign(Paint.Align.CENTER);
		paintFontCenterSmall.setTextSize(width / 32f);
		paintFontCenterSmall.setTypeface(Typeface.DEFAULT);
		
		int sumHeight = 0;
		for (int ii=0; ii<gridLayout.getChildCount(); ii++) {
			View v = gridLayout.getChildAt(ii);
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.width = width;
			// Only exact class matches are adjusted; a subclass keeps just the full display width
			// set above.
			if (v.getClass().equals(MyTextView.class)) {
				// Children 0 and 4 are headings: 1920/16 = 120 px tall, with bold centred text of
				// 1080/22 ≈ 49 px.
				if (ii == 0 || ii == 4) {
					((MyTextView)v).setParameters(0.5f, 0.7f, paintFontCenter);
					params.height = height / 16;
					sumHeight += params.height;
				}
				else {
					((MyTextView)v).setParameters(0.95f, 0.4f, paintFontRight);
					params.height = height / 18;
					// Multiplying before dividing keeps integer precision. For width 1000 this
					// gives 3000/7 = 428, while 1000/7*3 gives 426. Labels take 3/7 of the width
					// and input fields 4/7.
					params.width *= 3;
					params.width /= 7;
					sumHeight += params.height;
				}
			} else if (v.getClass().equals(EditText.class)) {
				if (ii < 4) {
					((EditText)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 25f);
					params.height = height / 18;
					params.width *= 4;
					params.width /= 7;
					sumHeight += params.height;
				}
				else {
					((EditText)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 22f);					
					// Takes the height left after the heights counted so far, minus a 1/16 margin
					// (height >> 4). With height 1920 and 600 counted, that is 1920-600-120 = 1200
					// px. Its own height is not added to sumHeight.
					params.height = height - sumHeight - (height >> 4);
				}
			} else if (v.getClass().equals(Button.class)) {
				((Button)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, width / 25f);					
				// Buttons get 1/12 of the height, 160 px on a 1920 px display.
				params.height = height / 12;
				sumHeight += params.height;
			}
			v.setLayoutParams(params);
		}
		
		EditText editTextInfo = findViewById(R.id.edit_text_info);
		
		String br = System.getProperty("line.separator");
		
		editTextInfo.setText(
				"1.) Niniejsza aplikacja przewidziana jest do celów edukacji wczesnoszkolnej WYŁĄCZNIE jako dodatek do pomocy dydaktycznej Edumatrix." + br +
				"2.) Jeżeli nie zakupił Pan / Pani niniejszego zestawu, proszę nie podawać żadnego adresu e-mail w celu uruchomienia 7-dniowej wersji aplikacji. Zapraszamy wówczas do zapoznania się z aplikacją, w celu podjęcia decyzji, czy chce Pan / Pani zakupić zestaw Edumatrix." + br +
				"3.) Jeżeli zakupił Pan / Pani zestaw Edumatrix w formie drewnianej pomocy dydaktycznej, proszę o podanie adresu e-mail, który przekazano pracownikowi firmy EXEMPLA podczas zakupu. Umożliwi to bezterminowe korzystanie z aplikacji." + br +
				"Zgodnie z art. 13 ust. 1 i 2 rozporządzenia Parlamentu Europejskiego i Rady (UE) 2016/679 z dnia 27 kwietnia 2016 r. w sprawie ochrony osób fizycznych w związku z przetwarzaniem danych osobowych i w sprawie swobodnego przepływu takich danych oraz uchylenia dyrektywy 95/46/WE (ogólne rozporządzenie o ochronie danych) (Dz. Urz. UE L 119 z 04.05.2016, str. 1), dalej „RODO”, informuję, że:" + br +
				"- w bazie danych aplikacji będzie przechowywany TYLKO podany adres e-mail i numer seryjny tego urządzenia w celu zabezpieczenia aplikacji." + br +
				"- Podmiot, który zakupił zestaw Edumatrix ma prawo do zmiany lub usunięcia swoich danych w firmie EXEMPLA." + br +
				"- Złożenie wniosku o usunięcie z bazy danych firmy EXEMPLA adresu e-mail, będzie równoznaczne z rezygnacją z korzystania z aplikacji." + br +
				"4.) W przypadku podania adresu e-mail, może on być używany naraz maksymalnie na pięciu urządzeniach na każdy fizyczny zakupiony zestaw Edumatrix w tym samym czasie. Połączenie z internetem będzie wymagane podczas logowania, wylogowania i podczas pracy aplikacji co trzy godziny. Jeżeli dane urządzenie nie będzie już wykorzystywane do pracy aplikacji Edumatrix, proszę się wylogować aby można było się zalogować na innym urządzeniu." + br +
				"5.) Na adres e-mail przekazany pracownikowi firmy EXEMPLA podczas zakupu będą wysyłane wiadomości z linkami aktywacyjnymi dotyczące każdego urządzenia, które ma korzystać bezterminowo z aplikacji Edumatrix po podaniu niniejszego adresu e-mail. Wiadomości te oprócz linku aktywacyjnego zawierają także link umożliwiający zablokowanie aplikacji na niepożądanym urządzeniu. Urządzenie identyfikowane jest sześciocyfrowym numerem podanym w aplikacji i w treści wiadomości.");
		
		// A null key listener stops keyboard input, so the notice cannot be typed into.
		editTextInfo.setKeyListener(null);
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Set here rather than in onCreate, so it refers to the most recently resumed screen.
		instance = this;
		initPage();
	}
	
	@Override
	public void onSmsDialogResult(String codeFromSms) {
		// nothing to do - just a part of interface
	}

	@Override
	public void onClick(View view) {
		// Locks the same monitor as onThreadResult, so a click and a result never use loginState
		// at once.
		synchronized (this) {
			if (WwwContactThread.inProgress())
				Toast.makeText(this, R.string.connection_is_still_pending, Toast.LENGTH_LONG).show();
			else {
				String email = editTextEmail.getText().toString();
				// Any click made while no connection is pending stores the typed email, but only
				// buttonLogin starts a request.
				loginState.setEmail(email);
			
				if (view == buttonLogin) {
					new WwwContactThread(this, "login_email", email);
				}
			}
		}
	}

	public static LoginActivity getInstance() {
		return instance;
	}
	
	@Override
	public void onThreadResult(String result) {
		synchronized (this) {
			// A null result is ignored entirely and leaves loggingOut unchanged.
			if (result != null) {
				// During a zero-timeout logout, a result containing "Exception" is not decoded
				// into loginState.
				if (!loggingOut || !result.contains("Exception")) {
					loginState.decode(result); // do not do this if login failed?
					checkVersion(loginState);
				}
				if (!loggingOut && loginState.isLogged()) {
					String email = editTextEmail.getText().toString();
					loginState.setEmail(email);
					
					int period = loginState.getTimeoutInSeconds();

					// Saved only when it differs from a freshly built LoginState.
					if (!loginState.equals(new LoginState(this))) 
						loginState.save();

					Intent intent = new Intent(getApplicationContext(), MainActivity.class); 

					intent.putExtra("Email", email);
					intent.putExtra("Period", period);
					intent.putExtra("Message", result);

					// Code 0 routes MainActivity's reply to the first branch of onActivityResult.
					startActivityForResult(intent, 0);
				} else { // logging out or not logged in
					if (!netMessageShown(result))
						Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				}
				loggingOut = false;
			}
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo can return null when no network is active, hence the check.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	protected void onDestroy() {
		// Only an exact LoginActivity clears the static reference; a subclass instance leaves it
		// set.
		if (this.getClass().equals(LoginActivity.class))
			instance = null;
		super.onDestroy();
	}

	/**
	 * May differ from the text field until a click or onPause copies the field into loginState.
	 */
	public String getEmail() {
		return loginState.getEmail();
	}
	
}

/*
 * Drives a single power card that starts or stops MyVpnService's tunnel and recolors the card,
 * icon and status text to match. The first state comes from the service's static isRunning flag. A
 * tap either asks for VPN consent and continues in onActivityResult, or sends the service its
 * disconnect action.
 */
package dev.ad.blocking.dns.dz;

import android.content.Intent;
import android.graphics.Color;
import android.net.VpnService;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.dialog.update.pro.UpdateDialog;

public class MainActivity extends AppCompatActivity {
	
	
	private MainBinding binding;
	/**
	 * Picks the click branch; only this activity writes it, since the service never touches it.
	 */
	private boolean isConnected = false;
	
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		UpdateDialog.showDialog(this);
		super.onCreate(_savedInstanceState);
		
		binding = MainBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initialize(_savedInstanceState);
		initializeLogic();
	}
	
	private void initialize(Bundle _savedInstanceState) {
		
	}
	
	private void initializeLogic() {
		CardView card_btn = findViewById(R.id.card_btn);
		ImageView img_power = findViewById(R.id.img_power);
		TextView txt_status = findViewById(R.id.txt_status);
		
		// The service sets isRunning on its own thread after establish returns, so this shows the
		// state only at the moment the screen is built.
		if (MyVpnService.isRunning) {
			isConnected = true;
			card_btn.setCardBackgroundColor(Color.parseColor("#1F4025"));
			img_power.setColorFilter(Color.parseColor("#00E676"));
			txt_status.setText("CONNECTED");
			txt_status.setTextColor(Color.parseColor("#00E676"));
		} else {
			isConnected = false;
			card_btn.setCardBackgroundColor(Color.parseColor("#2C2C2C"));
			img_power.setColorFilter(Color.parseColor("#FF5252"));
			txt_status.setText("DISCONNECTED");
			txt_status.setTextColor(Color.parseColor("#FF5252"));
		}
		
		card_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				if (!isConnected) {
					// prepare returns an intent while the user must still grant VPN consent and
					// returns null once consent is granted; the null case feeds RESULT_OK straight
					// into onActivityResult under the same request code 1.
					Intent vpnIntent = VpnService.prepare(MainActivity.this);
					if (vpnIntent != null) {
						startActivityForResult(vpnIntent, 1);
					} else {
						onActivityResult(1, RESULT_OK, null);
					}
				} else {
					isConnected = false;
					card_btn.setCardBackgroundColor(Color.parseColor("#2C2C2C"));
					img_power.setColorFilter(Color.parseColor("#FF5252"));
					txt_status.setText("DISCONNECTED");
					txt_status.setTextColor(Color.parseColor("#FF5252"));
					// ACTION_DISCONNECT makes onStartCommand close the tunnel and stop the service
					// instead of starting it.
					Intent vpnIntent = new Intent(MainActivity.this, MyVpnService.class);
					vpnIntent.setAction(MyVpnService.ACTION_DISCONNECT);
					startService(vpnIntent);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A refused consent leaves the screen showing disconnected.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				Intent vpnIntent = new Intent(MainActivity.this, MyVpnService.class);
				startService(vpnIntent);
				isConnected = true;
				CardView card_btn = findViewById(R.id.card_btn);
				ImageView img_power = findViewById(R.id.img_power);
				TextView txt_status = findViewById(R.id.txt_status);
				if (card_btn != null) {
					card_btn.setCardBackgroundColor(Color.parseColor("#1F4025"));
					img_power.setColorFilter(Color.parseColor("#00E676"));
					txt_status.setText("CONNECTED");
					txt_status.setTextColor(Color.parseColor("#00E676"));
				}
			}
		}
	}
}

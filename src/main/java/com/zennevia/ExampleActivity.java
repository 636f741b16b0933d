package com.zennevia;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Example: shows the main_hidden layout, whose AdView asks for
 * an ad when it is inflated; "Go" asks for a fresh one.
 */
public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_hidden);

		final AdView adView = findViewById(R.id.admodaad);
		final TextView response = findViewById(R.id.response);
		findViewById(R.id.go_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				adView.requestFreshAd();
				// The fresh ad may not have arrived yet, so this reflects whether an earlier ad is
				// shown.
				response.setText(adView.hasAd() ? "Showing an ad" : "No ad yet");
			}
		});
	}
}

/*
 * Shows the about screen: a header whose only active callback closes the screen, the version text,
 * and two buttons that pass a web address and a mail address to other apps through implicit
 * intents.
 */
package com.obrara.mhm.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obrara.mhm.R;
import com.obrara.mhm.view.SpinnerHeaderView;

/**
 * Version, name, company and font licence texts, with a link to the web site and a feedback mail.
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        SpinnerHeaderView header = (SpinnerHeaderView) findViewById(R.id.TitleLayout);
        header.setButtonClickable(false, true, false);
        header.setOnClickHeaderListener(new SpinnerHeaderView.SpinnerHeaderListener() {
            public void onTitleTextClick(View v) {
            }

            // The header's back action finishes this activity, which returns to whatever screen
            // started it.
            public void onPreviousButtonClick(View v) {
                finish();
            }

            public void onFunctionButtonClick(View v) {
            }
        });

        ((TextView) findViewById(R.id.VersionText)).setText(getString(R.string.ver_) + getMagicHourVersion());

        findViewById(R.id.LinkButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The string resource holds only the host, so the scheme is put in front here;
                // without it the URI would have no scheme for a browser to match.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.magic_hour_dot_me))));
            }
        });
        findViewById(R.id.FeedBackButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI is matched only by apps that handle mailto, so
                // mail clients receive it rather than any share target.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.mail_address))));
            }
        });
    }
}

/*
 * Shows a short intro before the terms-of-use screen. With FeatureFlags.featureFour on, OK goes
 * straight to TermsOfUseAgreementActivity. Otherwise the first OK tap hides image1 and shows
 * image2, and the next tap opens the terms screen and closes this one.
 */
package jp.norvemex.mb.dtm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class TutorialActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (FeatureFlags.featureFour)
                {
                    startActivity(new Intent(getApplicationContext(),
                            TermsOfUseAgreementActivity.class));
                    // Finishing means that backing out of the terms screen does not return here.
                    finish();
                }
                else
                {
                    View frontImage = findViewById(R.id.image1);
                    // Image visibility is the only page state. For example, the first tap finds
                    // image1 visible and swaps to image2, and the second tap finds image1 GONE and
                    // opens the terms screen.
                    if (frontImage.getVisibility() == View.VISIBLE)
                    {
                        frontImage.setVisibility(View.GONE);

                        View backImage = findViewById(R.id.image2);
                        backImage.setVisibility(View.VISIBLE);
                    } else {
                        startActivity(new Intent(getApplicationContext(),
                                TermsOfUseAgreementActivity.class));
                        finish();
                    }
                }
            }
        });
    }
}

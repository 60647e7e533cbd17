/*
 * Shows a screen whose content comes entirely from the activity_pg_user_model_ablum layout, with
 * all behavior inherited from PgBaseActivity.
 */
package net.fenvofen.clothing.User;

import android.os.Bundle;

import net.fenvofen.clothing.PgBaseActivity;
import net.fenvofen.clothing.R;

public class PgUserModelAblum extends PgBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pg_user_model_ablum);
    }
}

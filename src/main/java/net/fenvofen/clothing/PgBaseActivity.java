package net.fenvofen.clothing;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 所有界面的基类。
 */
public class PgBaseActivity extends AppCompatActivity {
}

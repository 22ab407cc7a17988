package app.openconnect;

import androidx.appcompat.app.AppCompatActivity;

/** The screen that login hands over to. */
public class MainActivity extends AppCompatActivity {
}

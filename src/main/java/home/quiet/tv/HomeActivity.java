package home.quiet.tv;

public class HomeActivity extends android.app.Activity {
}

// Stand-in for the downloaded payment app's main activity: it takes no payment and answers unpaid.
package soft_world.mycard.paymentapp.ui;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}

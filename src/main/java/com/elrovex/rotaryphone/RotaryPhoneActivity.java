/*
 * Hosts the rotary dial: it turns touches on the GL view into wheel angles, plays sounds, appends
 * dialed digits to a text field, and places a call with them. glViewTouched picks a digit on touch
 * down, switching from IDLE to TURNING. On each forward move it adds angle to offsetAngle and
 * pushes that into the renderer's mAngle, and past the stopper it appends the digit.
 * resetGameState then plays a return sound and starts the renderer's rewind animation. Separately,
 * the activity binds the in-app billing service and checks owned purchases in a background task.
 * The premium flag this sets gates a colour picker, whose hue is saved in shared preferences and
 * drawn as a gradient behind the GL view.
 */
package com.elrovex.rotaryphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable.ShaderFactory;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RotaryPhoneActivity extends Activity {
    private static final String PREMIUM_SKU = "premium_upgrade";
    private Vibrator mVibrator;
    private MyGLSurfaceView mGLView;
    private SeekBar mColorBar;
    private TextView mNumberDisplay;
    private Button mDialButton;
    private IInAppBillingService mBillingService;
    private Button mBackspace, mSaveColor;
    private boolean mIsPremium = false;
    int[] returnSounds;
    int clickSound, stopperSound, startSound;
    SoundPool soundPool;
    public static final int BACKWARD_THRESHOLD = 10;
    /**
     * Shifted angle beyond which a forward turn counts as reaching the stopper.
     */
    public static final float STOPPER_OFFSET = 329f;
    /**
     * Subtracted from every touch angle so that zero sits at the start of the first finger hole.
     */
    public static final float NUMBER_START_ANGLE = 75f;
    /**
     * A touch down at or beyond this shifted angle lies past the holes and starts no turn.
     */
    public static final float NUMBER_END_OFFSET = 300f;
    /**
     * Degrees per finger hole; ten holes span 300 degrees, matching NUMBER_END_OFFSET.
     */
    public static final int NUMBER_WIDTH = 30;

    enum GameState{IDLE, TURNING};

    GameState mState = GameState.IDLE;

    /**
     * Shifted angle of the previous touch event, used to get each move's change in angle.
     */
    private float prevAngle = 0f;
    /**
     * Forward rotation built up during the current turn; it drives the wheel's drawn angle.
     */
    private float offsetAngle = 0f;
    /**
     * Number of NUMBER_WIDTH steps already clicked in this turn, capped at 10. resetGameState also
     * uses it to pick the return sound.
     */
    private int offsetCounter = 0;
    int currentNumber;

    ServiceConnection mBillingServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBillingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBillingService = IInAppBillingService.Stub.asInterface(service);
            int check;
            try {
                // Version 3, type "inapp"; 0 means supported. A RemoteException maps to -1, so the
                // premium check does not run.
                check = mBillingService.isBillingSupported(3, getPackageName(), "inapp");
            } catch (RemoteException e) {
                check = -1;
                e.printStackTrace();
            }
            if (check == 0) {
                startPremiumCheck();
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);

        // Setting the package limits the bind to the service in that package.
        bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), mBillingServiceConn,
                    Context.BIND_AUTO_CREATE);

        mGLView = (MyGLSurfaceView) findViewById(R.id.glview);
        mGLView.setZOrderOnTop(true);
        mGLView.setActivity(this);

        mColorBar = (SeekBar) findViewById(R.id.colorbar);
        mColorBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each progress unit is 3.6 degrees of hue; e.g. progress 50 gives hue 180.
                float val = progress / 100f;
                float hue = val * 360;
                setGLBackground(hue);
            }
        });

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        mNumberDisplay = (TextView) findViewById(R.id.tvNumber);

        mDialButton = (Button) findViewById(R.id.btnDial);
        mDialButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // The display's text is used as the number as-is, then cleared before the call
                // activity starts.
                callIntent.setData(Uri.parse("tel:" + mNumberDisplay.getText()));
                mNumberDisplay.setText("");
                startActivity(callIntent);
            }
        });

        mBackspace = (Button) findViewById(R.id.btnBackspace);
        mBackspace.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String number = mNumberDisplay.getText().toString();
                if (number.length() > 0) {
                    number = number.substring(0, number.length() - 1);
                    mNumberDisplay.setText(number);
                }
            }
        });

        mSaveColor = (Button) findViewById(R.id.btnSaveColor);
        mSaveColor.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                saveColor(mColorBar.getProgress());
                LinearLayout colorpanel = (LinearLayout) findViewById(R.id.colorPanel);
                colorpanel.setVisibility(View.GONE);
                LinearLayout defaultpanel = (LinearLayout) findViewById(R.id.defaultPanel);
                defaultpanel.setVisibility(View.VISIBLE);
            }
        });

        // Let's build our sound API
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Up to 20 sounds can play at once. The IDs kept below are what play() later takes.
        soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);

        try {

            // Specify our asset subfolder (note: default folder is "assets")
            String assetFolder = "sound";

            // Get our assets manager object
            AssetManager manager = this.getAssets();

            // Instantiate our array of return sounds, one per digit
            returnSounds = new int[10];

            // Sound i belongs to digit i. resetGameState picks by click count minus one, not by
            // the digit dialed.
            for (int i = 0; i < 10; i++) {
                AssetFileDescriptor afdOpen;

                afdOpen = manager.openFd(assetFolder + "/nr" + i + ".ogg");
                returnSounds[i] = soundPool.load(afdOpen, 1);
                afdOpen.close();
            }

            AssetFileDescriptor afdOpen;
            //Start
            afdOpen = manager.openFd(assetFolder + "/start.ogg");
            startSound = soundPool.load(afdOpen, 1);
            afdOpen.close();

            //Stopper
            afdOpen = manager.openFd(assetFolder + "/stopper.ogg");
            stopperSound = soundPool.load(afdOpen, 1);
            afdOpen.close();

            //Click
            afdOpen = manager.openFd(assetFolder + "/click.ogg");
            clickSound = soundPool.load(afdOpen, 1);
            afdOpen.close();

        } catch (IOException e) {
            // An IOException stops loading at that file, and the sound IDs not yet reached keep
            // their default of 0.
            Log.d("Couldn't load sound effect from asset", e.getMessage());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Id 0 is the upgrade prompt, which onOptionsItemSelected shows to non-premium users.
            case 0:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Upgrade").setIcon(android.R.drawable.stat_sys_warning)
                        .setMessage("You must upgrade Slick Rotary to use that feature!")
                        .setCancelable(false)
                        .setNegativeButton("Cancel", null)
                        .setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                purchaseUpgrade();
                            }
                        });
                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code purchaseUpgrade passes with the buy intent.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    String developerPayload = jo.getString("developerPayload");
                    // Premium is granted only when the product matches PREMIUM_SKU and the payload
                    // equals the string purchaseUpgrade sent to getBuyIntent.
                    if (sku.equals(PREMIUM_SKU) && developerPayload.equals("asd1jh98asdh")) {
                        //Safe to let the user unlock premium features.
                        mIsPremium = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void purchaseUpgrade() {
        try {
            // Asks the billing service for a purchase intent for PREMIUM_SKU, then launches it so
            // the result returns to onActivityResult.
            Bundle buyIntentBundle = mBillingService.getBuyIntent(3, getPackageName(), PREMIUM_SKU,
                    "inapp", "asd1jh98asdh");
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (SendIntentException e) {
            e.printStackTrace();
        }
    }

    private void setGLBackground(float hue) {
        // Five shades of the same hue, from dark to bright. The gradient below mirrors them around
        // the middle.
        final int c0 = Color.HSVToColor(new float[] {
                hue, 1.0f, 0.13f}), c1 = Color.HSVToColor(new float[] {
                hue, 1.0f, 0.53f}), c2 = Color.HSVToColor(new float[] {
                hue, 0.73f, 0.89f}), c3 = Color.HSVToColor(new float[] {
                hue, 1.0f, 0.73f}), c4 = Color.HSVToColor(new float[] {
                hue, 1.0f, 0.30f});
        ShaderFactory sf = new ShaderFactory() {

            @Override
            public Shader resize(int width, int height) {
                // The stops are symmetric, so c4 sits at the middle and c0 at both edges. The
                // gradient runs from the top to the view's current height.
                return new LinearGradient(0, 0, 0, mGLView.getHeight(), new int[] {
                        c0, c1, c2, c3, c4, c3, c2, c1, c0
                }, new float[] {
                        0f, .02f, .05f, .12f, .50f, .88f, .95f, .98f, 1f
                }, TileMode.REPEAT);
            }
        };
        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);
        mGLView.setBackgroundDrawable(p);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGLView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        int colorval = getSavedColor();
        mColorBar.setProgress(colorval);
        // Uses the same progress-to-hue mapping as the seek bar listener, so the saved colour
        // shows before the GL view resumes.
        float hue = colorval / 100f * 360;
        setGLBackground(hue);
        mGLView.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBillingServiceConn != null) {
            unbindService(mBillingServiceConn);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        LinearLayout defaultpanel = (LinearLayout) findViewById(R.id.defaultPanel);
        String title;
        // The menu title shows which action the item takes next: open the colour panel or close
        // it.
        if (defaultpanel.getVisibility() == View.VISIBLE) {
            title = "Change Color";
        } else {
            title = "Cancel";
        }
        menu.findItem(R.id.choosecolor).setTitle(title);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.choosecolor:
                // Users without premium get dialog 0 instead of the colour panel.
                if (mIsPremium) {
                    LinearLayout defaultpanel = (LinearLayout) findViewById(R.id.defaultPanel);
                    LinearLayout colorpanel = (LinearLayout) findViewById(R.id.colorPanel);
                    if (defaultpanel.getVisibility() == View.VISIBLE) {
                        defaultpanel.setVisibility(View.GONE);
                        colorpanel.setVisibility(View.VISIBLE);
                    } else {
                        // Resetting the bar to the saved value fires its listener when the value
                        // changes, so the background returns to the saved hue as well.
                        mColorBar.setProgress(getSavedColor());
                        colorpanel.setVisibility(View.GONE);
                        defaultpanel.setVisibility(View.VISIBLE);
                    }
                } else {
                    showDialog(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startPremiumCheck() {
        new CheckIfPremium().execute();
    }

    private int getSavedColor() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing saved this returns 0, which maps to hue 0.
        return prefs.getInt("colorbar", 0);
    }

    private void saveColor(int colorbar) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("colorbar", colorbar);
        // commit writes synchronously before returning.
        editor.commit();
    }

    /*
     * Turns a touch on the GL view into dial movement: picks the digit on
     * touch down, follows the finger while turning and registers the digit
     * once the stopper is reached.
     */
    public boolean glViewTouched(MotionEvent e) {
        // Touches are ignored while the renderer is still rewinding the wheel.
        if (!mGLView.getRenderer().angleAnimation) {

            float x = e.getX(), y = e.getY();
            // The half-width x0 also serves as the dial's radius in the ring tests below.
            float x0 = mGLView.getWidth() / 2, y0 = mGLView.getHeight() / 2;

            x -= x0;//Make x relative to 0
            y -= y0;//Make y relative to 0

            float distFromCenter = (float) Math.sqrt(x * x + y * y);
            // Gives degrees clockwise on screen from the right, in 0..360; e.g. straight below is
            // 90 and straight left is 180.
            float currentAngle = (float) (Math.atan2(-y, -x) * 180 / Math.PI + 180);
            currentAngle -= NUMBER_START_ANGLE;
            if (currentAngle < 0) {
                currentAngle += 360;
            }

            switch (mState) {
                case IDLE:
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        // Accepts only the ring between half the radius and the full radius, and
                        // only angles before the end of the holes.
                        if (distFromCenter > x0 / 2 && distFromCenter < x0
                                && currentAngle < NUMBER_END_OFFSET) {
                            float holePosition = currentAngle / NUMBER_WIDTH;
                            if (holePosition > 0) {
                                // Example: a touch straight left has a shifted angle of 105, which
                                // gives hole position 3.5 and digit 10 - 3 = 7. Straight below has
                                // a shifted angle of 15, which gives 10, stored as 0.
                                int digit = 10 - (int) holePosition;
                                if (digit == 10) {
                                    digit = 0;
                                }
                                currentNumber = digit;
                                //Play start sound for number dialed
                                soundPool.play(startSound, 1, 1, 0, 0, 1);
                                mState = GameState.TURNING;
                            }
                        }
                    }
                    break;
                case TURNING:
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        resetGameState();
                    } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                        // Moving more than 20 px outside the dial ends the turn.
                        if (distFromCenter > x0 + 20) {
                            resetGameState();
                        } else {
                            // Only clockwise motion adds to the turn. Backward moves change
                            // nothing here, but prevAngle still follows them.
                            if (currentAngle > prevAngle) {
                                float degChange = currentAngle - prevAngle;
                                offsetAngle += degChange;

                                // One click per NUMBER_WIDTH degrees of travel, up to 10. Faster
                                // moves play louder and higher; e.g. a 30-degree jump gives volume
                                // and rate 1.0.
                                if (((int) offsetAngle) / NUMBER_WIDTH > offsetCounter && offsetCounter < 10) {
                                    float vol = .5f + degChange / 60;
                                    float rate = .5f + degChange / 60;
                                    soundPool.play(clickSound, vol, vol, 0, 0, rate);
                                    offsetCounter++;
                                }

                                // The wheel follows the built-up offset, not the finger's absolute
                                // angle, so it starts from zero.
                                mGLView.getRenderer().mAngle = offsetAngle;
                                mGLView.requestRender();
                                // The stopper test uses the absolute shifted angle. A 7 picked at
                                // 105 therefore needs about 224 more degrees.
                                if (currentAngle > STOPPER_OFFSET) {
                                    //Play stopper sound
                                    soundPool.play(stopperSound, 1, 1, 0, 0, 1);
                                    // stopperReached must run before resetGameState, which zeroes
                                    // currentNumber.
                                    stopperReached();
                                    resetGameState();
                                }
                            }
                        }

                    }
                    break;
                default:
                    break;
            }
            // Also runs after resetGameState, so the zero written there is replaced by this
            // event's angle.
            prevAngle = currentAngle;

        }
        return true;
    }

    private void resetGameState() {
        // Example: three clicks play sound 2. A turn with no clicks plays nothing.
        int tempSound = offsetCounter - 1;
        Log.d("offsetAngle:", "" + offsetAngle);
        Log.d("tempSound:", "" + tempSound);
        if (tempSound >= 0 && tempSound <= 9) {
            soundPool.play(returnSounds[tempSound], 1, 1, 0, 0, 1);
        }
        // Hands the wheel back to the renderer's rewind. Further touches are ignored until that
        // finishes.
        mGLView.getRenderer().angleAnimation = true;
        this.currentNumber = 0;
        offsetAngle = 0f;
        offsetCounter = 0;
        prevAngle = 0;
        mState = GameState.IDLE;
    }

    private class CheckIfPremium extends AsyncTask<Void, Void, Bundle> {

        @Override
        protected Bundle doInBackground(Void... params) {
            Bundle ownedItems;
            try {
                // Passes null as the continuation token.
                ownedItems = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
            } catch (RemoteException e) {
                // A failed call becomes a bundle with code -1, which onPostExecute skips.
                ownedItems = new Bundle();
                ownedItems.putInt("RESPONSE_CODE", -1);
                e.printStackTrace();
            }
            return ownedItems;
        }

        @Override
        protected void onPostExecute(Bundle ownedItems) {
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems
                        .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems
                        .getStringArrayList("INAPP_DATA_SIGNATURE");

                // Only the owned product list is checked; the purchase data and signatures are
                // read but not used.
                if (ownedSkus.contains(PREMIUM_SKU)) {
                    mIsPremium = true;
                }
            }
        }
    }

    private void stopperReached() {
        // Adds the digit to the display, whose whole text the dial button later calls.
        mNumberDisplay.append("" + currentNumber);
        mVibrator.vibrate(50);
        Log.d("Number Dialed:", "" + currentNumber);
    }
}

/*
 * Lets code borrow an activity's lifecycle without declaring one. request stores an
 * ActivityCallback in a static map under a time-based key and starts this activity with that key
 * as an extra. onCreate then takes the callback out of the map. Each lifecycle, permission-result
 * and activity-result event is forwarded to the callback with this activity as the argument. If no
 * callback is found, no event is forwarded.
 */
package com.dravelor.livestreaming.videoeditor.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.LongSparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.dravelor.livestreaming.videoeditor.base.ActivityCallback;

public class FakeActivity extends AppCompatActivity {
    /**
     * Static and shared across instances; an entry lives only from request until the matching
     * onCreate removes it.
     */
    public static LongSparseArray<ActivityCallback> CALL_BACK_LIST = new LongSparseArray<>();
    public static final String OBJECT_KEY = "object_key";
    public ActivityCallback mCallBack;

    public static void request(Context context, ActivityCallback callback) {
        long key = System.currentTimeMillis();
        // avoid overwriting a pending callback registered in the same millisecond
        if (CALL_BACK_LIST.indexOfKey(key) >= 0) {
            // Only one bump is tried. For example, if key 1000 is taken it becomes 1001, and put
            // stores under that key whether or not 1001 is already present.
            key++;
        }
        CALL_BACK_LIST.put(key, callback);
        Intent intent = new Intent(context, FakeActivity.class);
        intent.putExtra(OBJECT_KEY, key);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() != null) {
            // -1 is the default when the extra is absent, so in the normal case the lookup finds
            // nothing and mCallBack stays null.
            long key = getIntent().getLongExtra(OBJECT_KEY, -1);
            this.mCallBack = CALL_BACK_LIST.get(key);
            // Removing the entry right away stops the static map from holding the callback after
            // handoff. If the activity is recreated with the same intent, the lookup finds nothing
            // and no events are forwarded.
            CALL_BACK_LIST.remove(key);
        }
        if (this.mCallBack != null) {
            this.mCallBack.onCreate(this);
        }
        // A touch outside the activity's window finishes it.
        setFinishOnTouchOutside(true);
    }

    protected void onStart() {
        super.onStart();
        if (this.mCallBack != null) {
            this.mCallBack.onStart(this);
        }
    }

    protected void onResume() {
        super.onResume();
        if (this.mCallBack != null) {
            this.mCallBack.onResume(this);
        }
    }

    protected void onPause() {
        super.onPause();
        if (this.mCallBack != null) {
            this.mCallBack.onPause(this);
        }
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (this.mCallBack != null) {
            this.mCallBack.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    protected void onStop() {
        super.onStop();
        if (this.mCallBack != null) {
            this.mCallBack.onStop(this);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        if (this.mCallBack != null) {
            this.mCallBack.onDestroy(this);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.mCallBack != null) {
            this.mCallBack.onActivityResult(this, requestCode, resultCode, data);
        }
    }
}

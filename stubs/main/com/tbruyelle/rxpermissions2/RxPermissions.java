/* Stand-in for RxPermissions 2, which no registry serves: only the members that this app calls. */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;
import java.util.List;

/**
 * Emits a permission that is granted at once; asks the system for the others through a headless
 * fragment and emits them from its answer.
 */
public class RxPermissions {
	private static final String TAG = "RxPermissions";
	private final FragmentActivity mActivity;

	public RxPermissions(FragmentActivity activity) {
		mActivity = activity;
	}

	public Observable<Permission> requestEach(final String... permissions) {
		return Observable.create(new ObservableOnSubscribe<Permission>() {
			@Override
			public void subscribe(ObservableEmitter<Permission> emitter) {
				List<String> missing = new ArrayList<String>();
				for (String permission : permissions) {
					if (ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED) {
						emitter.onNext(new Permission(permission, true, false));
					}
					else {
						missing.add(permission);
					}
				}
				// With no permission asked this only completes, where RxPermissions throws
				// IllegalArgumentException for an empty list.
				if (missing.isEmpty()) {
					emitter.onComplete();
					return;
				}
				FragmentManager manager = mActivity.getSupportFragmentManager();
				RequestFragment fragment = (RequestFragment) manager.findFragmentByTag(TAG);
				if (fragment == null) {
					fragment = new RequestFragment();
					manager.beginTransaction().add(fragment, TAG).commit();
					manager.executePendingTransactions();
				}
				// Each fragment holds a single emitter, so a second request before the answer
				// replaces it; the result's request code is never checked, unlike in the library.
				fragment.mEmitter = emitter;
				fragment.requestPermissions(missing.toArray(new String[0]), 1);
			}
		});
	}

	public static class RequestFragment extends Fragment {
		ObservableEmitter<Permission> mEmitter;

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			for (int i = 0; i < permissions.length; i++) {
				mEmitter.onNext(new Permission(permissions[i], grantResults[i] == PackageManager.PERMISSION_GRANTED,
						shouldShowRequestPermissionRationale(permissions[i])));
			}
			mEmitter.onComplete();
		}
	}
}

/*
 * Lists the data folder's files by name in sorted order and returns the tapped file's absolute
 * path as the result. mFiles and the adapter's names share one order, so a list position indexes
 * mFiles.
 */
package com.bradario.Multimeter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bradario.Multimeter.control.SetControl;

import java.io.File;
import java.util.Arrays;

/**
 * Lists the saved data files and returns the path of the one tapped in EXTRA_TEXT.
 */
public class FileChooserActivity extends Activity implements AdapterView.OnItemClickListener {
	private File[] mFiles;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFiles = SetControl.getDataFolder().listFiles();
		// listFiles gives null when the folder is missing or unreadable, so an empty list is shown
		// then.
		if (mFiles == null) {
			mFiles = new File[0];
		}
		// Files sort by path, so saveData's address_timestamp names group by meter and run oldest
		// first within each meter.
		Arrays.sort(mFiles);
		String[] names = new String[mFiles.length];
		for (int i = 0; i < mFiles.length; i++) {
			names[i] = mFiles[i].getName();
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_TEXT, mFiles[position].getAbsolutePath()));
		finish();
	}
}

/*
 * File browser over the app's internal files directory. It lists each entry by name, and files
 * also show their length in bytes. Tapping a directory replaces the list with that directory's
 * entries. BACK moves to the parent directory, and the activity finishes when the parent is the
 * system data root or when listing fails. files and currentDir are shared between the click
 * handler and onKeyDown, so both must change together.
 */
package com.garrebex.vlj_g_b1;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.co.nttls.vlj.g.b2.R;

public class TestFileManager extends Activity {
    // --------------------------------------------------------------
    // Inner class
    // --------------------------------------------------------------
    private class FileListAdapter extends ArrayAdapter<File> {
        /**
         * Used to inflate row_test when the list offers no view to reuse.
         */
        private LayoutInflater inflater;

        public FileListAdapter(Context context, int textViewResourceId, List<File> objects) {
            super(context, textViewResourceId, objects);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Reuses convertView when given. A file row reads "name : length", for example "a.db :
         * 4096", while a directory row shows only the name.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            File file = getItem(position);
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.row_test, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text);
            if(file.isFile()) {
                String str = file.getName()+" : "+file.length();
                text.setText(str);
            } else {
                text.setText(file.getName());
            }
            return convertView;
        }
    }

    // --------------------------------------------------------------
    // instance fields
    // --------------------------------------------------------------
    private List<File> files;
    /**
     * The directory whose entries are currently listed; it starts at getFilesDir().
     */
    protected File currentDir;

    private ListView listView;

    // --------------------------------------------------------------
    // Overriding methods
    // --------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_file_manager);

        // Arrays.asList wraps the listing in a fixed-size list; navigation replaces the whole list
        // rather than editing it.
        files = Arrays.asList(getFilesDir().listFiles());
        currentDir = getFilesDir();

        listView = (ListView) findViewById(R.id.listView1);
        listView.setAdapter(new FileListAdapter(this.getApplicationContext(), R.layout.row_test, files));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Looks up the tapped entry in the current list; taps on plain files do nothing.
                File file = files.get(position);
                if (file.isDirectory()) {
                    currentDir = file;
                    // Lists the tapped directory and installs a new adapter over it.
                    files = Arrays.asList(file.listFiles());
                    listView.setAdapter(new FileListAdapter(TestFileManager.this.getApplicationContext(), R.layout.row_test, files));
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            String rootPath = "/data/data/" + getPackageName() + "/";
            // Moves up one level before the root check, so BACK from getFilesDir() lists its
            // parent.
            currentDir = currentDir.getParentFile();
            // Reaching the data root finishes the activity, but the listing below still runs.
            if("/data/data/".equals(currentDir.getAbsolutePath())) {
                finish();
            }
            try {
                files = Arrays.asList(currentDir.listFiles());
                listView.setAdapter(new FileListAdapter(this.getApplicationContext(), R.layout.row_test, files));
            } catch(Exception e) {
                finish();
            }
            // BACK is always consumed here; other keys return false.
            return true;
        }
        return false;
    }
}

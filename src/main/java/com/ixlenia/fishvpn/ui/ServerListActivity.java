/*
 * Shows the servers from ServerList and hands the one the user taps back to the calling activity,
 * or refuses it with a toast once its connection count has reached the limit from Utils. onCreate
 * loads the list into a field, builds a ServerListAdapter over that list object and wires the row
 * clicks. The refresh menu item runs a FishCustomTask that logs in through UserAPI in the
 * background and passes the response to Utils.setupSystemControl. It then posts the spinner
 * dismissal and either an error toast or a list reload to the UI thread. The navigation drawer is
 * built with no items, and its state is saved with the activity's.
 */
package com.ixlenia.fishvpn.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlenia.fishvpn.R;
import com.ixlenia.fishvpn.api.UserAPI;
import com.ixlenia.fishvpn.data.SelectAlgorithm;
import com.ixlenia.fishvpn.data.Server;
import com.ixlenia.fishvpn.data.ServerList;
import com.ixlenia.fishvpn.ui.adapter.ServerListAdapter;
import com.ixlenia.fishvpn.utils.FishCustomTask;
import com.ixlenia.fishvpn.utils.Utils;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ServerListActivity extends FishAppCompatActivity {
    private ListView listView;
    /**
     * Holds an empty list until setupServerList replaces it with the list ServerList returns.
     */
    private List<Server> list = new ArrayList<Server>();
    /**
     * Null until onCreate builds it; reloadData calls it, so a reload must not run before onCreate
     * has finished.
     */
    private ServerListAdapter serverListAdapter = null;
    private KProgressHUD hud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_list);

        setTitle(R.string.select_location);

        // The drawer reads back the state it wrote in onSaveInstanceState through
        // withSavedInstance, and its click listener returns false for every item.
        drawer = new DrawerBuilder()
                .withActivity(this)
                .withSavedInstance(savedInstanceState)
                .withDisplayBelowStatusBar(false)
                .withTranslucentStatusBar(false)
                .withDrawerLayout(R.layout.material_drawer_fits_not)
                .addDrawerItems()
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        return false;
                    }
                })
                .build();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        setActionBarColor(Color.parseColor("#FF3498DB"));

        // Must run before the adapter is built, because the adapter keeps the list object it is
        // given; swapping the order would leave the adapter on the initial empty list.
        setupServerList();
        listView = findViewById(R.id.serverList);

        serverListAdapter = new ServerListAdapter(ServerListActivity.this, list);

        listView.setAdapter(serverListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Server server = (Server) parent.getItemAtPosition(position);
                // The preferences name must match the one used in refresh and in
                // ServerListAdapter, since a different name opens a separate preferences file.
                SharedPreferences prefs = getSharedPreferences("FistVPNPrefs", MODE_PRIVATE);
                // A server counts as full when its count equals or exceeds the limit: with a limit
                // of 50, a count of 50 shows the toast and a count of 49 is returned to the
                // caller.
                if (server.getCount() >= Utils.getMaxConnectNummber(prefs)) {
                    Toast.makeText(ServerListActivity.this, "Server is full, please refresh!", Toast.LENGTH_LONG).show();
                } else {
                    // The caller reads the country code under "flag" and the chosen server's name
                    // under "name" from this result.
                    Intent intent = new Intent();
                    intent.putExtra("flag", server.getCountryCode());
                    intent.putExtra("name", SelectAlgorithm.saveSelectedServer(prefs, server));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The drawer writes its state into outState before the activity saves it, so onCreate can
        // restore it through withSavedInstance.
        super.onSaveInstanceState(drawer.saveInstanceState(outState));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_server_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_refresh) {
            // Consumes the click so the refresh item is not passed on to the superclass.
            refresh();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupServerList() {
        list = ServerList.getServerList(this);
    }

    private void refresh() {

        this.hud = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Refreshing...")
                .show();

        final SharedPreferences prefs =
                this.getSharedPreferences("FistVPNPrefs", Context.MODE_PRIVATE);
        // Null when no UUID has been stored, and passed to userLogin as it is.
        final String uuid = prefs.getString("FishUUID", null);

        FishCustomTask task = new FishCustomTask(this) {
            @Override
            protected Long doInBackground(Void... voidParams) {
                UserAPI userAPI = new UserAPI();
                JSONObject jObject = userAPI.userLogin(prefs, getContext(), uuid);
                Utils.setupSystemControl(prefs, jObject);

                // Called before the branch, so the spinner closes on both success and failure; a
                // null response counts as a failed refresh.
                hudDismiss();

                if (jObject == null) {
                    errorTips();
                } else {
                    reloadData();
                }
                // The task's result is not used, so null is returned.
                return null;
            }
        };
        task.execute();
    }

    private void hudDismiss() {
        // Each helper called from doInBackground posts its work with runOnUiThread, because views
        // and toasts must be touched on the UI thread, not on the background thread.
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (hud != null && hud.isShowing()) {
                    // An IllegalArgumentException from dismiss is caught and dropped, so a failed
                    // dismissal does not crash the app.
                    try {
                        hud.dismiss();
                    } catch (IllegalArgumentException ex) {
                        // ignore it
                    }
                }
            }
        });
    }

    private void errorTips() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(ServerListActivity.this, "Refresh server failed...", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void reloadData() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                // Clears the current list object, assigns the list ServerList now returns to the
                // field, then tells the adapter and the list view to redraw.
                list.clear();
                setupServerList();
                serverListAdapter.notifyDataSetChanged();
                listView.invalidateViews();
                listView.refreshDrawableState();
            }
        });
    }
}

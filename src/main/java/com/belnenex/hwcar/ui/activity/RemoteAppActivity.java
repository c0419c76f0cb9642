/*
 * Lists the apps installed on the connected remote device in a four-column grid and starts the
 * tapped app on that device. loadApp shows a progress bar and asks the shared AppManager for the
 * list. The answer arrives in onAppList, which hides the bar and builds the adapter when the call
 * succeeded. Launch requests run on a single background thread. The AppManager callback is cleared
 * and the thread shut down in onDestroy.
 */
package com.belnenex.hwcar.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.hwcar.R;
import com.belnenex.hwcar.adapter.OnItemClickListener;
import com.belnenex.hwcar.adapter.ProgramAdapter;
import com.belnenex.hwcar.remoteapp.AppItem;
import com.belnenex.hwcar.remoteapp.AppManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteAppActivity extends AppCompatActivity implements AppManager.Callback, OnItemClickListener {
    private AppManager mAppManager;
    private IDevice mDeviceManager;
    private RecyclerView rv_app;
    private ProgramAdapter mProgramAdapter, mCustomAdapter;
    private ProgressBar mLoadingDialog;
    private ExecutorService mExecutorService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_app);
        findView();
        initData();
    }

    /**
     * The toolbar's more button is hidden and its back button closes the activity.
     */
    private void findView() {
        rv_app = findViewById(R.id.rv_remote_app);
        mLoadingDialog = findViewById(R.id.pb_remote_app);
        findViewById(R.id.btn_toolbar_more).setVisibility(View.INVISIBLE);
        findViewById(R.id.btn_toolbar_back).setVisibility(View.VISIBLE);
        findViewById(R.id.btn_toolbar_back).setOnClickListener(v -> finish());
    }

    private void initData() {
        mAppManager = AppManager.getSingleton();
        // The callback is set on the shared AppManager singleton, so onAppList results reach this
        // activity until onDestroy clears it.
        mAppManager.setAppCallback(this);
        mDeviceManager = BelneNexAPI.init(this).device();
        // Single worker thread for startApp, so launches run off the UI thread and in tap order.
        mExecutorService = Executors.newSingleThreadExecutor();
        loadApp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy so later list results are not delivered to a destroyed
        // activity.
        mAppManager.setAppCallback(null);
        mExecutorService.shutdown();
    }

    @Override
    public void onAppList(boolean success, List<AppItem> apps) {
        // The progress bar is hidden on both success and failure; on failure the grid keeps
        // whatever it showed before.
        if (mLoadingDialog != null) {
            mLoadingDialog.setVisibility(View.INVISIBLE);
        }

        if (success) {
            // A new adapter and a new four-column layout manager are set on each successful
            // result, replacing the earlier grid.
            mProgramAdapter = new ProgramAdapter(this, apps, true);
            mProgramAdapter.setOnItemClickListener(this);
            rv_app.setLayoutManager(new GridLayoutManager(this, 4));
            rv_app.setAdapter(mProgramAdapter);

            mCustomAdapter = new ProgramAdapter(this, apps, true);
            mCustomAdapter.setOnItemClickListener(this);
        }
    }

    /**
     * 加载应用
     */
    public void loadApp() {
        if (mLoadingDialog != null) {
            mLoadingDialog.setVisibility(View.VISIBLE);
        }
        // The list comes back through onAppList, because this activity was set as the callback in
        // initData.
        mAppManager.listApps(this);
    }

    @Override
    public void onItemClick(RecyclerView.Adapter adapter, int position) {
        // The package is looked up in mProgramAdapter whatever adapter reported the click. The
        // lookup runs on the worker thread when the task executes, not at the moment of the tap.
        mExecutorService.execute(() -> mDeviceManager.startApp(mProgramAdapter.getAppItem(position).getPackageName()));
    }
}

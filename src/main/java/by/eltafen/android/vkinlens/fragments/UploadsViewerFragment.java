/*
 * Lists the queued upload entities stored in the model cache, oldest first by DATE, and keeps the
 * list current. It reloads when the fragment is created, on every resume and on each
 * "VkUploadTask.UPDATE" broadcast, which is received only between onResume and onPause. If any
 * entity carries an error message, a button bar appears. Repeat resets every entity to
 * NOT_STARTED, saves it and sends the start action to UploadService. Cancel deletes all stored
 * upload entities and closes the activity.
 */
package by.eltafen.android.vkinlens.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import by.eltafen.android.common.XFragment;
import by.eltafen.android.common.cache.db.ModelCacheManager;
import by.eltafen.android.common.http.task.support.IExecute;
import by.eltafen.android.common.util.Log;
import by.eltafen.android.common.util.StringUtil;
import by.eltafen.android.vk.common.upload.bo.VkUploadEntity;
import by.eltafen.android.vkinlens.R;
import by.eltafen.android.vkinlens.adapter.UploadEntityAdapter;
import by.eltafen.android.vkinlens.vk.upload.UploadService;

import java.util.List;

public class UploadsViewerFragment extends XFragment {

    private UploadEntityAdapter adapter;

    private ListView listView;

    /**
     * Shows or hides the repeat/cancel bar; it is skipped when the fragment has no view yet.
     */
    public void checkForAttachError(boolean isError) {
        View view = getView();
        if (view != null) {
            View btn = view.findViewById(R.id.btnContainer);
            if (isError) {
                btn.setVisibility(View.VISIBLE);
            } else {
                btn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        // With no container, no view is inflated and null is returned.
        if (container == null) {
            Log.xd(this, "onCreateView container null");
        } else {
            Log.xd(this, "onCreateView container");
            view = inflater.inflate(R.layout.uploads_list_view, null);
            TextView btnRepeat = (TextView) view.findViewById(R.id.btnRepeat);
            btnRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(adapter != null) {
                        List<VkUploadEntity> list = adapter.getList();
                        for (VkUploadEntity vkUploadEntity : list) {
                            // Error text and state are cleared before saving, so the cache and the
                            // list agree that every upload is pending again.
                            vkUploadEntity.setErrorMessage(null);
                            vkUploadEntity.setStateUpload(VkUploadEntity.StateUpload.NOT_STARTED);
                        }
                        ModelCacheManager.get(getContext()).putModelList(list);
                        adapter.notifyDataSetChanged();
                    }
                    Intent intent = new Intent(getContext(), UploadService.class);
                    intent.setAction("by.eltafen.android.vk.ACTION_UPLOAD_START");
                    getContext().startService(intent);
                    // The bar is hidden right away instead of waiting for the next reload.
                    checkForAttachError(false);
                }
            });
            TextView btnCancel = (TextView) view.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes every cached upload entity, not just the visible ones, before
                    // leaving the screen.
                    ModelCacheManager.get(getContext()).clearData(VkUploadEntity.MODEL_CREATOR);
                    getActivity().finish();
                }
            });
            view.setVisibility(View.VISIBLE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                                            }
                                        }
        );
        refreshArray();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The receiver is unregistered from the application context it was registered on.
            // Exceptions are swallowed because unregistering a receiver that is not registered
            // throws.
            getContext().getApplicationContext().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Registered on the application context; the list is also reloaded here so changes
            // missed while paused show up.
            getContext().getApplicationContext().registerReceiver(broadcastReceiver, new IntentFilter("VkUploadTask.UPDATE"));
            refreshArray();
        } catch (Exception e) {

        }
    }

    private void refreshArray() {
        AsyncTask<String, Void, List<VkUploadEntity>> task = new AsyncTask<String, Void, List<VkUploadEntity>>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading dialog appears only on the first load; later reloads update the
                // existing list in place.
                if (adapter == null) {
                    showLoadingDialog();
                }
            }

            @Override
            protected List<VkUploadEntity> doInBackground(String... params) {
                return ModelCacheManager.get(getContext()).getModelList(VkUploadEntity.MODEL_CREATOR, "DATE ASC", null, null);
            }

            @Override
            protected void onPostExecute(List<VkUploadEntity> result) {
                super.onPostExecute(result);
                dismissLoadingDialog();
                // The fragment may have been detached while the query ran; in that case the result
                // is dropped.
                if (getContext() == null) {
                    return;
                }
                if (result != null) {
                    for (VkUploadEntity uploadEntity : result) {
                        // One entity with a non-empty error message is enough to show the bar.
                        // This check never hides it; only the repeat button does.
                        if (!StringUtil.isEmpty(uploadEntity.getErrorMessage())) {
                            checkForAttachError(true);
                            break;
                        }
                    }
                    // The first result creates and sets the adapter. Later results replace the
                    // adapter's list contents, so the same adapter object stays attached.
                    if (adapter == null) {
                        adapter = new UploadEntityAdapter(getContext(), result);
                        listView.setAdapter(adapter);
                    } else {
                        List<VkUploadEntity> list = adapter.getList();
                        list.clear();
                        list.addAll(result);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A null query result closes the hosting activity.
                    getActivity().finish();
                }
            }
        };
        // On Honeycomb and later the task goes through an executor class loaded by name. If that
        // class cannot be loaded or created, the stack trace is printed and the task never runs.
        // Older versions call execute directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                IExecute<String> executorInterface = (IExecute<String>) Class.forName("by.eltafen.android.vk.support.TaskStringExecute").newInstance();
                if(executorInterface != null) {
                    executorInterface.execute(task, new String[]{""});
                }
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            task.execute("");
        }
    }

    /**
     * Any matching broadcast triggers a full reload from the cache.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshArray();
        }
    };

    /**
     * Deletes the entity from the cache and, when an adapter is attached, from the list shown.
     */
    public void onDelete(VkUploadEntity item) {
        ModelCacheManager.get(getContext()).remove(item);
        if (listView != null && listView.getAdapter() != null) {
            ((UploadEntityAdapter)listView.getAdapter()).remove(item);
        }
    }


}

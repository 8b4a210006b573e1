/*
 * Lists notes for the poet id given in the arguments and opens NoteFragment for a tapped row, or
 * for a new note from the floating button. LoadNotesTask reads the notes off the UI thread and
 * refills the list that backs the adapter. A long press opens a context menu that deletes a note
 * or exports its title and body as text. From API 19 the export uses the system create-document
 * picker, whose answer arrives in onActivityResult with request code 125 and is written by
 * writeTextToUri; older versions pick a folder with PathPickerDialog and write with writeTextFile.
 * exportText carries the text from the menu choice to whichever write happens later.
 */
package com.dalverex.nebesht;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.dalverex.nebesht.adapters.NoteAdapter;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;
import com.dalverex.nebesht.dialog.PathPickerDialog;
import com.dalverex.nebesht.model.Book;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.BackgroundTask;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NotesFragment extends StateTrackingFragment {
	private FragmentNavigator navigator;
	private NoteAdapter adapter;
	/**
	 * The same list instance is given to the adapter, so it is changed in place and followed by
	 * notifyDataSetChanged rather than replaced.
	 */
	private ArrayList<Book> notes;
	private long poetId = 0;
	private String poetName = "";
	/**
	 * Set when the export item is chosen and read later, when the folder or document picker
	 * answers.
	 */
	private String exportText = "";

	/**
	 * Pick folder to write notes body
	 **/
	private void pickExportFolder(){
		PathPickerDialog pathPicker = new PathPickerDialog(
				requireActivity(),
				path -> {
					// The target file is the chosen folder plus a timestamped name; a false result
					// from writeTextFile shows the export error.
					if(!writeTextFile(path+ "/" + buildExportFileName(),exportText))
						AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_export_error, Snackbar.LENGTH_LONG);
					else
						AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), getString(R.string.msg_export_done) + "\n" + path + "/" + buildExportFileName(), Snackbar.LENGTH_LONG);
				},
				"",
				Environment.getExternalStorageDirectory().toString(),
				getString(R.string.msg_path_picker_title),
				getString(R.string.msg_select),
				getString(R.string.msg_cancel),
				getString(R.string.msg_path_caption));

		pathPicker.show();
	}

	private String buildExportFileName(){
		// Gives names in the form Nebesht_yyyy_MM_dd-HH_mm_ss.txt; Locale.ENGLISH keeps the digits
		// Latin whatever the device language.
		return "Nebesht_".concat(new SimpleDateFormat("yyyy_MM_dd-HH_mm_ss", Locale.ENGLISH).format(new Date()))
				.concat(".txt");
	}

	public static Bundle createArguments(long poetId, String poetName) {
		Bundle args = new Bundle();
		args.putLong("ARG_POET_ID", poetId);
		args.putString("ARG_POET_NAME", poetName);
		return args;
	}

	public static NotesFragment newInstance(Bundle args) {
		NotesFragment fragment = new NotesFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Replaces any existing file; it returns false if the old file cannot be deleted, the new one
	 * cannot be created, or writing throws.
	 */
	private boolean writeTextFile(String path, String text) {
		try {
			File file = new File(path);
			boolean deleted = true;
			if(file.exists())
				deleted = file.delete();
			if(!deleted)
				return false;
			if (!file.createNewFile())
				return false;
			try (FileWriter fw = new FileWriter(file)) {
				fw.write(text);
				fw.flush();
			}
			return true;
		}catch (Exception e){
			return false;
		}
	}

	/**
	 * Returns false when the view is not ready, the resolver gives a null stream, or writing
	 * throws; the text is written with the platform default charset, which is UTF-8 on Android.
	 */
	private boolean writeTextToUri(Uri uri, String text) {
		if (!isViewReady())
			return false;
		try (OutputStream out = requireContext().getContentResolver().openOutputStream(uri)) {
			if (out != null) {
				out.write(text.getBytes());
				out.flush();
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		notes = new ArrayList<>();
		// Loads the notes for poetId, which stays 0 when no arguments were given.
		new LoadNotesTask((MainActivity) requireActivity(), this).execute(poetId);
		ListView lv = view.findViewById(R.id.lv_fn_Notes);
		lv.setAdapter(adapter = new NoteAdapter(getActivity(), R.layout.item_note, notes));
		lv.setOnItemClickListener((parent, row, position, id) -> {
			// The adapter's row id is used as the note id; nameId -1 is not positive, so
			// NoteFragment skips the poet lookup, and loadNote then sets the stored link.
			navigator.navigateTo("AP_GOTO_NOTE", null, NoteFragment.createArguments(id, -1));
		});
		lv.setEmptyView(view.findViewById(R.id.tv_fn_Empty));
		registerForContextMenu(lv);
		FloatingActionButton fab = view.findViewById(R.id.fab_fn_New);
		fab.setOnClickListener(v -> {
			// Note id 0 and name id 0 open a blank, unlinked note.
			navigator.navigateTo("AP_GOTO_NOTE", null, NoteFragment.createArguments(0, 0));
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker, or any other non-OK result, writes nothing.
		if (resultCode != Activity.RESULT_OK)
			return;
		// 125 is the request code passed to startActivityForResult for the ACTION_CREATE_DOCUMENT export.
		if (requestCode == 125) {
			if (data != null && data.getData() != null) {
				Log.d("NotesFragment", data.getData().toString());
				if (!writeTextToUri(data.getData(), exportText)) {
					AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_export_error, Snackbar.LENGTH_LONG);
				} else {
					AppUtils.showSnackbar(requireActivity().findViewById(android.R.id.content), getString(R.string.msg_export_done), Snackbar.LENGTH_LONG);
				}
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentNavigator) {
			navigator = (FragmentNavigator) context;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1: {
				// The id and position are captured now, so the dialog callback deletes that row
				// even though it runs later.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				long id = adapter.getItemId(info.position);
				int pos = info.position;
				AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
				b.setTitle(R.string.msg_warning);
				b.setMessage(R.string.msg_note_delete_confirm);
				b.setCancelable(false);
				b.setNegativeButton(R.string.msg_no, (dlg, i) -> dlg.dismiss());
				b.setPositiveButton(R.string.msg_yes, (dlg, i) -> {
					NoteDatabase noteDb = new NoteDatabase(getContext());
					long deleted = noteDb.deleteNote(id);
					// The list entry is removed only if the database reports at least one deleted
					// row, so the list and the store stay in step.
					if (deleted >= 1) {
						notes.remove(pos);
						adapter.notifyDataSetChanged();
					}
					noteDb.close();
					dlg.dismiss();
				});
				b.show();
				return true;
			}
			case 2: {
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				Book note = adapter.getItem(info.position);
				// Reset first, so an item that cannot be found exports an empty text instead of
				// the previous note.
				exportText = "";
				if (note != null) {
					exportText = getString(R.string.fn_note_title) + " : " + note.getTitle() + "\n"
							+ getString(R.string.fn_note_note) + " : " + note.getBody();
				}
				if (Build.VERSION.SDK_INT >= 19) {
					// The MIME type is derived from the timestamped file name, and EXTRA_TITLE
					// suggests that name in the picker.
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
							.setType(AppUtils.getMimeType(requireActivity(), Uri.parse(buildExportFileName())))
							.putExtra(DocumentsContract.EXTRA_SHOW_ADVANCED, true)
							.putExtra(Intent.EXTRA_TITLE, buildExportFileName());
					try {
						startActivityForResult(intent, 125);
					} catch (ActivityNotFoundException e) {
						// Reached when no app on the device handles ACTION_CREATE_DOCUMENT.
						MainActivity.showSafError((AppCompatActivity) requireActivity());
					}
				} else {
					pickExportFolder();
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setState("NotesFragment");
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			poetId = getArguments().getLong("ARG_POET_ID");
			poetName = getArguments().getString("ARG_POET_NAME");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String title = getString(R.string.notes);
		title += (poetName.isEmpty() ? "" : " (" + poetName + ")");
		((MainActivity) requireActivity()).showTitleText(title, 2);
		return inflater.inflate(R.layout.fragment_notes, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		this.navigator = null;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == R.id.lv_fn_Notes) {
			// Item ids 1 and 2 must match the cases in onContextItemSelected.
			menu.add(0, 1, 0, R.string.msg_delete);
			menu.add(0, 2, 0, R.string.msg_export_text);
		}
	}

	/**
	 * Holds the activity and fragment only through weak references, so a running load does not
	 * keep either alive after it closes.
	 */
	private static class LoadNotesTask extends BackgroundTask<Object, Void, ArrayList<Book>> {
		private final WeakReference<MainActivity> activityReference;
		private final WeakReference<NotesFragment> fragmentReference;
		private Exception error = null;

		LoadNotesTask(MainActivity activity, NotesFragment fragment) {
			activityReference = new WeakReference<>(activity);
			fragmentReference = new WeakReference<>(fragment);
		}

		@Override
		protected ArrayList<Book> doInBackground(Object... params) {
			ArrayList<Book> result = null;
			try {
				Activity activity = activityReference.get();
				// If the activity is already gone, the resulting exception is caught below and
				// reported through error.
				NoteDatabase noteDb = new NoteDatabase(activity.getApplicationContext());
				// params[0] is the poet id passed to execute, unboxed from Long.
				result = noteDb.getNotes((long) params[0]);
				noteDb.close();
			} catch (Exception e) {
				error = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<Book> result) {
			MainActivity activity = activityReference.get();
			if (error == null) {
				NotesFragment fragment = fragmentReference.get();
				if (fragment != null && fragment.isViewReady()) {
					Handler uiHandler = new Handler(Looper.getMainLooper());
					uiHandler.post(() -> {
						// Checked again because the posted block runs later, when the view may
						// already be gone.
						if (!fragment.isViewReady()) {
							MainActivity.showToast(activity, R.string.msg_data_fetch_error);
						} else {
							fragment.notes.clear();
							fragment.notes.addAll(result);
							fragment.adapter.notifyDataSetChanged();
						}
					});
				}
				// Loading is hidden whether or not the fragment could be updated.
				if (activity != null) {
					MainActivity.showLoading(activity, false, "");
				}
			} else if (activity != null) {
				MainActivity.showLoading(activity, false, "");
				MainActivity.showToast(activity, R.string.msg_data_fetch_error);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MainActivity activity = activityReference.get();
			if (activity != null) {
				MainActivity.showLoading(activity, true, "");
			} else {
				// Without an activity there is nowhere to show progress or results, so the load is
				// cancelled before it starts.
				cancel(true);
			}
		}
	}
}

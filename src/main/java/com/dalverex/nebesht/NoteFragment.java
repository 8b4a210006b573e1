/*
 * Edits a single note. onCreate reads the note id and the linked name id from the arguments and,
 * for a linked name, looks up its poet id; onViewCreated wires the buttons and, for a positive
 * note id, loads the stored note into the title and body fields. saveNote inserts or updates the
 * note through NoteDatabase, and confirmDiscard, which guards the back press, compares the fields
 * with the loaded note, or with empty text, before asking whether to drop changes. The saved flag
 * is shared by save, delete and the dialog's "no" button, so the back press each of them triggers
 * passes confirmDiscard without asking again.
 */
package com.dalverex.nebesht;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;

import com.dalverex.nebesht.controls.StateTrackingActivity;
import com.dalverex.nebesht.controls.StateTrackingFragment;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.NoteDatabase;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.Book;
import com.dalverex.nebesht.ui.AppUtils;
import com.dalverex.nebesht.ui.HtmlPrinter;

public class NoteFragment extends StateTrackingFragment {
	private FragmentNavigator navigator;
	/**
	 * Zero means a new note; a positive id is loaded in onViewCreated and updated on save.
	 */
	private long noteId;
	/**
	 * Set only by loadNote, so it is null for a new note; saveNote and confirmDiscard read it only
	 * on the existing-note paths.
	 */
	private Book note;
	private EditText titleField;
	private EditText noteField;
	/**
	 * Once true, confirmDiscard lets the next back press through without checking for changes.
	 */
	private boolean saved = false;
	/**
	 * Values above zero enable the link button; for an existing note, loadNote replaces the
	 * argument value with the stored link.
	 */
	private long nameId = 0;
	private long poetId = 0;

	/**
	 * The Book fields hold the note data: title, body, nameId and poetId.
	 */
	private void loadNote(long id) {
		NoteDatabase noteDb = new NoteDatabase(getContext());
		note = noteDb.getNote(id);
		noteDb.close();
		titleField.setText(note.getTitle());
		noteField.setText(note.getBody());
		// Copies the stored link over the argument values, so the link button shows the link saved
		// with the note.
		nameId = note.getNameId();
		poetId = note.getPoetId();
	}

	/**
	 * Passing noteId 0 opens a blank note; a positive nameId links the new note to that name, and
	 * onCreate resolves its poet id.
	 */
	public static Bundle createArguments(long noteId, long nameId) {
		Bundle args = new Bundle();
		args.putLong("ARG_NOTE_ID", noteId);
		args.putLong("ARG_NAME_ID", nameId);
		return args;
	}

	public static NoteFragment newInstance(Bundle args) {
		NoteFragment fragment = new NoteFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private void saveNote() {
		long id = -1;
		NoteDatabase noteDb = new NoteDatabase(getContext());
		try {
			String title = titleField.getText().toString().trim();
			String text = noteField.getText().toString().trim();
			// An empty title stops the save before any database call, but an empty body is
			// allowed.
			if (title.isEmpty()) {
				AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_note_empty_title, Snackbar.LENGTH_LONG);
				titleField.requestFocus();
				return;
			}
			// A new note takes its link from the arguments, while an update keeps the link already
			// stored on the note.
			if (noteId == 0) {
				id = noteDb.addNote(title, text, nameId, poetId);
			} else {
				id = noteDb.updateNote(noteId, title, text, note.getNameId(), note.getPoetId());
			}
			// An id below 1 is reported as a duplicate title, and the user stays on the form to
			// change it.
			if (id < 1) {
				AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_note_duplicate_title, Snackbar.LENGTH_LONG);
				titleField.requestFocus();
			} else {
				// The flag is set before the back press so that confirmDiscard, run by that press,
				// returns false instead of prompting.
				saved = true;
				requireActivity().onBackPressed();
			}
		} finally {
			// Runs on every path, including the empty-title return, so the database is always
			// closed.
			noteDb.close();
		}
	}

	// Returns true when the back press is held back by the unsaved-changes dialog.
	boolean confirmDiscard() {
		String title = titleField.getText().toString().trim();
		String text = noteField.getText().toString().trim();
		boolean isDirty = true;
		if (noteId > 0) {
			// Both sides are compared trimmed, as saveNote stores them; a stored title "A" with
			// the field showing "A " is not a change.
			isDirty = !title.equals(note.getTitle()) || !text.equals(note.getBody());
		} else {
			// A new note counts as changed once either field has non-blank text.
			isDirty = !(title.isEmpty() && text.isEmpty());
		}

		if (saved) {
			AppUtils.hideKeyboard(noteField);
			return false;
		}
		if (isDirty) {
			AlertDialog.Builder b = new AlertDialog.Builder(requireContext());
			b.setTitle(R.string.msg_warning);
			b.setMessage(R.string.msg_note_unsaved);
			b.setCancelable(false);
			// "No" drops the edits by marking the note saved and repeating the back press, which
			// confirmDiscard now lets through.
			b.setNegativeButton(R.string.msg_no, (dlg, i) -> {
				dlg.dismiss();
				saved = true;
				requireActivity().onBackPressed();
			});
			// "Yes" saves; on success saveNote leaves the screen itself, and on an empty or
			// duplicate title the user stays here.
			b.setPositiveButton(R.string.msg_yes, (dlg, i) -> {
				dlg.dismiss();
				saveNote();
			});
			b.show();
		} else {
			AppUtils.hideKeyboard(noteField);
			return false;
		}
		// True tells the caller the back press is held while the dialog decides.
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleField = view.findViewById(R.id.et_fn_Title);
		noteField = view.findViewById(R.id.et_fn_Note);
		ImageButton linkBtn = view.findViewById(R.id.ib_fn_Link);
		// A linked note shows the linked name's title path and offers to open its lines; an
		// unlinked note shows an info message.
		linkBtn.setOnClickListener(v -> {
			if (nameId > 0) {
				PoemDatabaseHelper pdb = new PoemDatabaseHelper(getContext());
				String title = pdb.getTitlePath(nameId);
				pdb.close();
				String msg = getString(R.string.msg_note_link_desc).concat("\n").concat(title);
				AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
				b.setMessage(msg);
				b.setPositiveButton(R.string.msg_goto_line, (dlg, i) -> {
					navigator.navigateTo("AP_GOTO_LINES", null, LinesFragment.createArguments(nameId, "", false, false, false));
				});
				b.setNegativeButton(R.string.msg_close, null);
				b.setCancelable(true);
				b.show();
			} else {
				((MainActivity) requireActivity()).showInfoDialog("", getString(R.string.msg_note_not_linked));
			}
		});
		ImageButton shareBtn = view.findViewById(R.id.ib_fn_Share);
		shareBtn.setOnClickListener(v -> {
			String title = titleField.getText().toString().trim();
			String text = noteField.getText().toString().trim();
			if (title.isEmpty() && text.isEmpty()) {
				AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_note_empty, Snackbar.LENGTH_LONG);
				return;
			}
			((MainActivity) requireActivity()).shareText(title, text);
		});
		ImageButton printBtn = view.findViewById(R.id.ib_fn_Print);
		// The print button is hidden below API level 19.
		printBtn.setVisibility(Build.VERSION.SDK_INT >= 19 ? View.VISIBLE : View.GONE);
		printBtn.setOnClickListener(v -> {
			String title = titleField.getText().toString().trim();
			String text = noteField.getText().toString().trim();
			if (title.isEmpty() && text.isEmpty()) {
				AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_note_empty, Snackbar.LENGTH_LONG);
				return;
			}
			HtmlPrinter.printHtml(requireActivity(), title, text);
		});
		ImageButton delBtn = view.findViewById(R.id.ib_fn_Delete);
		delBtn.setOnClickListener(v -> {
			// Only a stored note can be deleted; a new, unsaved note gets the empty-note message.
			if (noteId < 1) {
				AppUtils.showSnackbarRes(requireActivity().findViewById(android.R.id.content), R.string.msg_note_empty, Snackbar.LENGTH_LONG);
				return;
			}
			AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
			b.setTitle(R.string.msg_warning);
			b.setMessage(R.string.msg_note_delete_confirm);
			b.setCancelable(false);
			b.setNegativeButton(R.string.msg_no, (dlg, i) -> dlg.dismiss());
			b.setPositiveButton(R.string.msg_yes, (dlg, i) -> {
				NoteDatabase noteDb = new NoteDatabase(getContext());
				noteDb.deleteNote(noteId);
				noteDb.close();
				dlg.dismiss();
				// Marked saved, as in saveNote, so confirmDiscard does not offer to save the
				// deleted note.
				saved = true;
				requireActivity().onBackPressed();
			});
			b.show();
		});
		ImageButton pasteBtn = view.findViewById(R.id.ib_fn_Paste);
		pasteBtn.setOnClickListener(v -> {
			String text = ((MainActivity) requireActivity()).getClipboardText();
			// Inserts at the cursor, and skips clipboard text that is blank after trimming.
			if (!text.trim().isEmpty()) {
				noteField.getText().insert(noteField.getSelectionStart(), text);
			}
		});
		ImageButton copyBtn = view.findViewById(R.id.ib_fn_Copy);
		copyBtn.setOnClickListener(v -> {
			MainActivity.copyToClipboard((StateTrackingActivity) requireActivity(), noteField.getText().toString());
		});
		Button cancelBtn = view.findViewById(R.id.btn_fn_Cancel);
		cancelBtn.setOnClickListener(v -> {
			requireActivity().onBackPressed();
		});
		Button saveBtn = view.findViewById(R.id.btn_fn_Save);
		saveBtn.setOnClickListener(v -> {
			saveNote();
		});

		// Must run after the field lookups above, since loadNote writes into those fields.
		if (noteId > 0) {
			loadNote(noteId);
			((MainActivity) requireActivity()).showTitleText(note.getTitle(), 2);
		} else {
			((MainActivity) requireActivity()).showTitleText(getString(R.string.note), 2);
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
	public void onCreate(Bundle savedInstanceState) {
		setState("NoteFragment");
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			noteId = getArguments().getLong("ARG_NOTE_ID");
			nameId = getArguments().getLong("ARG_NAME_ID");
			// The poet id is looked up only for a linked name, so an unlinked note keeps poetId 0.
			if (nameId > 0) {
				PoemDatabaseHelper pdb = new PoemDatabaseHelper(requireContext());
				poetId = pdb.getPoetIdForName(nameId);
				pdb.close();
			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_note, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment holds no reference to the detached activity.
		this.navigator = null;
	}
}

/*
 * Feeds a ListView with book-note rows and lets the user edit a note's text in place. getView
 * fills each row much like BookmarkAdapter, but it shows the note content and wires the icon to an
 * EditClickListener bound to that row's position. Tapping the icon opens a dialog prefilled with
 * the unescaped, trimmed note. Confirming writes the new text through
 * HistoryDatabase.updateNoteContent by note id and then calls the NoteChangeListener, which is the
 * caller's hook to reload. The adapter never updates its own items after an edit, so the shown
 * text changes only when the caller supplies new data.
 */
package com.cloud.reader.favorite.noteadapter;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Selection;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cloud.logging.Logger;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.bookshelf.format.FormatUtils;
import com.cloud.reader.common.db.SqlEscape;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.BookNote;
import com.cloud.reader.favorite.note.NoteEdit;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

import java.util.ArrayList;

public class NoteAdapter extends BaseAdapter {

	private NoteChangeListener listener;
	private ArrayList<BookNote> items = null;
	private Context context = null;

	public NoteAdapter(Context context) {
		this.context = context;
	}

	public void setItems(ArrayList<BookNote> arrayList) {
		this.items = arrayList;
	}

	public void setListener(NoteChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (items != null) {
			count = items.size();
		}

		return count;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String name;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_bookmark_detail, null);
		}

		BookNote record = items.get(position);

		// Text and gif books with a chapter name show that name, trimmed for type 0. Otherwise the
		// title is the part of the book name after the last slash.
		if ((record.getChapterName() != null) && (record.getBookName().endsWith(".txt") || record.getBookName().endsWith(".gif"))) {
			if (record.getType() == 0) {
				name = AppUtils.trimLeadingBlank4(record.getChapterName());
			} else {
				name = record.getChapterName();
			}
		} else {
			String path = record.getBookName();
			name = path.substring(path.lastIndexOf("/") + 1);
		}

		name = BookFileUtils.toDisplayText(name);
		ImageView editView = (ImageView) convertView.findViewById(R.id.icon);
		editView.setImageResource(R.drawable.booknote_detail);
		// A new listener is attached each time the row is bound, replacing the one from the view's
		// previous position, so a recycled view edits the note it now shows.
		editView.setOnClickListener(new EditClickListener(position));
		((TextView) convertView.findViewById(R.id.name)).setText(name);
		((TextView) convertView.findViewById(R.id.content)).setText(record.getNoteContent());
		((TextView) convertView.findViewById(R.id.time)).setText(FormatUtils.formatDateString(record.getLastReadTime()));

		// Values above 100 show as 100, so 130 prints "[100%]".
		int percent = record.getPercentum() <= 100 ? record.getPercentum() : 100;
		((TextView) convertView.findViewById(R.id.percent)).setText("[" + percent + "%]");

		convertView.setTag(record);
		return convertView;
	}

	/**
	 * Keeps the position from bind time and reads items.get(position) on click. The list must
	 * therefore not change between binding and clicking, or a different note is edited.
	 */
	private class EditClickListener implements View.OnClickListener {
		private int position;

		public EditClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			View layout = View.inflate(context, R.layout.dialog_note_input, null);

			final EditText input = (EditText) layout.findViewById(R.id.input);
			// Stored content is unescaped and trimmed for display. The confirmed text is sent back
			// as typed, without trimming.
			input.setText(SqlEscape.unescape(items.get(position).getNoteContent()).trim());

			CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(context);
			builder.setTitle(R.string.label_booknote);
			builder.setView(layout);
			builder.setPositiveButton(context.getResources().getString(R.string.common_btn_confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog closes before the write. If the database call fails, the error is
					// only logged and the listener still fires.
					dialog.dismiss();
					HistoryDatabase db = null;
					try {
						db = new HistoryDatabase();
						db.openDatabase();
						// Only the id and the content are set; the other NoteEdit fields keep
						// their zero or null defaults.
						NoteEdit noteEdit = new NoteEdit();
						noteEdit.setId(items.get(position).getId());
						noteEdit.setContent(input.getText().toString());
						db.updateNoteContent(noteEdit);
					} catch (Exception e) {
						Logger.error(e);
					} finally {
						// close runs whenever the HistoryDatabase was constructed, even if
						// openDatabase or the update threw.
						if (db != null) {
							db.close();
						}
					}

					if (listener != null) {
						listener.onChanged();
					}
				}
			});

			builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});

			builder.show();
			// Puts the caret at the end of the prefilled text, so for a 12-character note it sits
			// after the 12th character.
			Selection.setSelection(input.getText(), input.getText().length());
		}
	}

	/**
	 * Called after each confirmed edit, whether or not the database update succeeded.
	 */
	public interface NoteChangeListener {
		public void onChanged();
	}
}

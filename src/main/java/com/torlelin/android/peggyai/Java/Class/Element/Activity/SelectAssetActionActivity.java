/*
 * Builds a workflow step where the user ticks assets from a filtered JSON list, turns the ticked
 * entries into acts, then either records them and finishes or asks for confirmation first. start()
 * sets up the pick action, filter set and layout, then either fills the list or finishes on the
 * "none" branch when nothing can be shown. The save button reads the checked positions, builds
 * acts, runs the branches and passes selectedBranch to confirmOrContinue. The dialog's commands
 * store a code in confirmResultCode and dismiss the dialog, and the dismiss listener calls
 * confirmDialogCloseHandler.close() to act on that code. acts, activeFilterSet and selectedBranch
 * are static state inherited from SelectAssetAction.
 */
package com.torlelin.android.peggyai.Java.Class.Element.Activity;

import android.content.DialogInterface;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelin.android.peggyai.Java.Android.Activity.ActionActivity;
import com.torlelin.android.peggyai.Java.Class.Element.SelectAssetAction;
import com.torlelin.android.peggyai.Java.Class.Element.Utility.ConfirmDialogResult;
import com.torlelin.android.peggyai.Java.Class.Parser.GeoWeaConfirmParser;
import com.torlelin.android.peggyai.Java.Class.Structure.Act;
import com.torlelin.android.peggyai.Java.Class.Structure.Branch;
import com.torlelin.android.peggyai.Java.Class.View.Dialogs;
import com.torlelin.android.peggyai.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectAssetActionActivity extends SelectAssetAction
{
	/**
	 * A java.util.logging Handler used here only for its close() as a callback; publish and flush
	 * do nothing.
	 */
	private static Handler confirmDialogCloseHandler;
	private static ListView LIST_VIEW_ASSETS;
	// 1 = stay, 2 = continue, 3 = cancel
	private static int confirmResultCode = -1;

	/**
	 * initUI must come before loadFilterSetOrProceed, which looks up the list view and the see-all
	 * button in the layout that initUI sets.
	 */
	public static void start ()
	{
		initPickAction();
		initFilterSet(FILTER_SET);
		initUI();
		loadFilterSetOrProceed();

		confirmDialogCloseHandler = new Handler()
		{
			@Override
			public void close()
			{
				// Each close resets confirmResultCode, so a dismiss with no known command does
				// nothing.
				switch (confirmResultCode)
				{
					case ConfirmDialogResult.CMD_STAY:
						break;
					// Adds the acts that the save click built, then moves to the next step on the
					// branch chosen by runBranches.
					case ConfirmDialogResult.CMD_CONTINUE:
						for (Act act : acts)
							ActionActivity.activity.getWorkflowSession().addAct(act);

						ActionActivity.activity.proceedToNextStep(selectedBranch);
						break;
					case ConfirmDialogResult.CMD_CANCEL:
						ActionActivity.activity.cancelWorkflow();
						break;
				}
				confirmResultCode = -1;
			}

			@Override
			public void publish(LogRecord record)
			{
			}

			@Override
			public void flush()
			{
			}
		};
	}

	/**
	 * Three outcomes: a non-empty filter set shows the list and the see-all button; an empty set
	 * with see-all allowed retries with FILTER_SET_ALL and hides the button because the list
	 * already shows everything; otherwise the step ends on the "none" branch.
	 */
	private static void loadFilterSetOrProceed ()
	{
		if (activeFilterSet.length() > 0)
		{
			initAssetsListView();
			initSeeAllButton();
		} else if (elementSettings.canSeeAll())
		{
			initFilterSet(FILTER_SET_ALL);

			if (activeFilterSet.length() > 0)
			{
				ActionActivity.activity.findViewById(R.id.BUTTON_SEE_ALL).setVisibility(View.GONE);
				initAssetsListView();
			} else
			{
				finishAction(ActionActivity.activity.getWorkflowSession().action.getBranch("none"));
			}
		} else
		{
			finishAction(ActionActivity.activity.getWorkflowSession().action.getBranch("none"));
		}
	}

	private static void initUI ()
	{
		ActionActivity.setContent(R.layout.select_assets_action);
		setPromptText();
		initSaveButton();
	}

	private static void setPromptText ()
	{
		((TextView) ActionActivity.activity.findViewById(R.id.TEXT_VIEW_PROMPT)).setText(ActionActivity.activity.getWorkflowSession().action.getPrompt());
	}

	private static void initAssetsListView ()
	{
		String[] list = getAssetNames(activeFilterSet);

		if (list != null && list.length > 0)
		{
			LIST_VIEW_ASSETS = (ListView) ActionActivity.activity.findViewById(R.id.LIST_VIEW_ASSETS);
			// Multiple-choice rows give each asset a check box, whose state getCheckedItemIndexes
			// later reads from the list view.
			ArrayAdapter<String> adapter = new ArrayAdapter<>(ActionActivity.activity, android.R.layout.simple_list_item_multiple_choice, list);
			LIST_VIEW_ASSETS.setAdapter(adapter);

			LIST_VIEW_ASSETS.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick (AdapterView<?> adapterView, View view, int position, long id)
				{
				}
			});
		}
	}

	private static void initSaveButton ()
	{
		Button BUTTON_SAVE = (Button) ActionActivity.activity.findViewById(R.id.BUTTON_SAVE);

		BUTTON_SAVE.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick (View v)
			{
				// selectedBranch is read only after runBranches() has run for the acts just built.
				int[] indexes = getCheckedItemIndexes();
				createActsFromIndexes(indexes);
				runBranches();
				confirmOrContinue(selectedBranch);
			}
		});
	}

	private static void initSeeAllButton ()
	{
		// Final so the click listener can hide the button after it has been used once.
		final Button BUTTON_SEE_ALL = (Button) ActionActivity.activity.findViewById(R.id.BUTTON_SEE_ALL);

		if (!elementSettings.canSeeAll())
		{
			BUTTON_SEE_ALL.setVisibility(View.GONE);
		} else
		{
			BUTTON_SEE_ALL.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick (View v)
				{
					initFilterSet(FILTER_SET_ALL);
					initAssetsListView();
					BUTTON_SEE_ALL.setVisibility(View.GONE);
				}
			});
		}
	}

	/**
	 * The sparse array's size counts every recorded position, so it is only an upper bound for the
	 * result; i starts at -1 so the first ++i writes slot 0. Example: 5 rows, rows 1 and 3 checked
	 * and row 2 toggled off, gives size 3, indexes {1, 3, 0}, i = 1, and a returned copy {1, 3}.
	 */
	private static int[] getCheckedItemIndexes ()
	{
		SparseBooleanArray sparseBoolean = LIST_VIEW_ASSETS.getCheckedItemPositions();

		int length = sparseBoolean.size();
		int[] indexes = new int[length];

		int i = -1;

		for (int j = 0; j < LIST_VIEW_ASSETS.getAdapter().getCount(); j++)
		{
			if (sparseBoolean.get(j))
			{
				indexes[++i] = j;
			}
		}

		// unchecked positions stay in the sparse array as false, so trim to the checked ones
		return Arrays.copyOf(indexes, i + 1);
	}

	private static void createActsFromIndexes (int[] indexes)
	{
		// acts is replaced on each save, so the acts from an earlier save are dropped.
		acts = new ArrayList<>();

		for (int i = 0; i < indexes.length; i++)
		{
			try
			{
				// Each checked position is used as an index into activeFilterSet; an entry that
				// fails to read is skipped after its stack trace is printed, so acts can hold
				// fewer entries than indexes.
				Act act = constructAct(activeFilterSet.getJSONObject(indexes[i]));
				acts.add(act);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when selection is optional and nothing is checked.
	 */
	private static boolean branch_none_selected_optional (Branch branch)
	{
		if (!elementSettings.selectionOptional())
			return false;

		int[] indexes = getCheckedItemIndexes();

		return indexes.length <= 0;
	}

	/**
	 * True only when selection is required and nothing is checked.
	 */
	private static boolean branch_none_selected_required (Branch branch)
	{
		if (!elementSettings.selectionRequired())
			return false;

		int[] indexes = getCheckedItemIndexes();

		return indexes.length <= 0;
	}

	private static boolean branch_default (Branch branch)
	{
		return true;
	}

	/**
	 * Both inner arms give true for an empty activeFilterSet, so the result is true when the set
	 * is empty and false otherwise.
	 */
	private static boolean branch_none (Branch branch)
	{
		if (activeFilterSet.length() == 0)
			if (!elementSettings.canSeeAll())
				return true;
			else
				return activeFilterSet.length() == 0;
		else
			return false;
	}

	/**
	 * With a "confirm" key, the dialog decides what happens to the acts through close(); without
	 * one, all acts are added at once and the action finishes on the given branch.
	 */
	private static void confirmOrContinue (Branch branch)
	{
		if (branch.hasKey("confirm"))
		{
			JSONObject confirmObject = branch.getConfirmObject();
			GeoWeaConfirmParser parser = new GeoWeaConfirmParser(confirmObject);

			DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss (DialogInterface dialog)
				{
					confirmDialogCloseHandler.close();
				}
			};

			// No extra data is passed to the dialog; the dismiss listener is the only path back to
			// confirmDialogCloseHandler.
			Dialogs.showConfirmDialog(ActionActivity.activity, SelectAssetActionActivity.class, parser, null, dismissListener);
		} else
		{
			for (Act act : acts)
				ActionActivity.activity.getWorkflowSession().addAct(act);

			finishAction(branch);
		}
	}

	private static void cmd_stay (DialogInterface dialogInterface)
	{
		confirmResultCode = ConfirmDialogResult.CMD_STAY;
		// Clearing acts means nothing from this save can be added later; the next save builds them
		// again.
		acts = null;
		// dismiss() fires the dismiss listener, which calls close(), so the code must be stored
		// before this call.
		dialogInterface.dismiss();
	}

	private static void cmd_continue (DialogInterface dialogInterface)
	{
		confirmResultCode = ConfirmDialogResult.CMD_CONTINUE;
		dialogInterface.dismiss();
	}

	private static void cmd_cancel (DialogInterface dialogInterface)
	{
		confirmResultCode = ConfirmDialogResult.CMD_CANCEL;
		dialogInterface.dismiss();
	}
}

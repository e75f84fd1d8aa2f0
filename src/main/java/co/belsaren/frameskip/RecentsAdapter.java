/*
 * Drives one RecyclerView in one of two modes, fixed by which constructor ran: mode 0 lists recent
 * videos as cards, and mode 1 lists the rows of a timing table. classId picks the branch in every
 * override, and onCreateViewHolder casts the shared context field to Context or
 * TableControlUpdateReceiver to match. In mode 0 each card shows the file name, last access time,
 * a no-permission notice and up to four timing points with the gaps between them. Tapping a card
 * reloads its VideoContext through LookupService and then opens either PlayerActivity or
 * NoPermissionDialogFragment. All times go through processToTimecode.
 */
package co.belsaren.frameskip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Outline;
import android.icu.text.SimpleDateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class RecentsAdapter extends RecyclerView.Adapter {

    /**
     * Holds a Context when classId is 0 and a TableControlUpdateReceiver when it is 1; the casts
     * in onCreateViewHolder depend on that pairing.
     */
    public final Object context;
    /**
     * Elements are VideoContext objects in mode 0 and Long millisecond timestamps in mode 1.
     * onBindViewHolder casts them without checks, so an element of the wrong type throws
     * ClassCastException. If the list is replaced, the adapter must be notified for RecyclerView
     * to redraw.
     */
    public List recents;
    /**
     * 0 selects the recents card layout and holder; any other value selects the timing table row.
     */
    public final int classId;

    public RecentsAdapter(List recents, Context context) {
        super();
        // Recents mode, paired with a Context for the card holders.
        classId = 0;
        Intrinsics.checkNotNullParameter(context, "context");
        this.recents = recents;
        this.context = context;
    }

    public RecentsAdapter(List recents, TableControlUpdateReceiver receiver) {
        super();
        // Timing table mode, paired with the receiver that is handed to each row holder.
        classId = 1;
        Intrinsics.checkNotNullParameter(receiver, "receiver");
        this.recents = recents;
        this.context = receiver;
    }

    /**
     * Splits a millisecond count into whole minutes, remaining seconds and remaining milliseconds,
     * and passes them in that order to the global_time_readout string. For example, 125430 gives 2
     * minutes, because 125430 / 60000 is 2; the remainder 5430 then gives 5 seconds and 430
     * milliseconds. Both modes format the same way. Minutes are not folded into hours, so 3600000
     * gives 60 minutes.
     */
    @NotNull
    public final String processToTimecode(long timeMillis, @NotNull Resources resources) {
        switch (classId) {
            case 0: {
                long min = timeMillis / 60000;
                long sec = (timeMillis % 60000) / 1000;
                long mill = (timeMillis % 60000) % 1000;
                Object[] os = new Object[3];
                os[0] = min;
                os[1] = sec;
                os[2] = mill;
                String string = resources.getString(R.string.global_time_readout, os);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            }
            default: {
                long min = timeMillis / 60000;
                long sec = (timeMillis % 60000) / 1000;
                long mill = (timeMillis % 60000) % 1000;
                Object[] os = new Object[3];
                os[0] = min;
                os[1] = sec;
                os[2] = mill;
                String string = resources.getString(R.string.global_time_readout, os);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            }
        }
    }

    @Override
    public int getItemCount() {
        // Row count is the size of recents in either mode.
        switch (classId) {
            case 0:
                return recents.size();
            default:
                return recents.size();
        }
    }

    /**
     * Fills a holder that may be recycled from another position, so every view this branch can
     * change is set again on each bind.
     */
    @SuppressLint("SimpleDateFormat")
    @Override
    public void onBindViewHolder(@NotNull RecyclerView.ViewHolder holder, int position) {
        switch (classId) {
            case 0: {
                RecentsAdapter.ViewHolder invokedHolder = (RecentsAdapter.ViewHolder) holder;
                List tablePoints = ((VideoContext) recents.get(position)).getTimingTablePoints();
                // Holders are reused, so all six cells are cleared and the more label is hidden
                // before filling. Without this, a card with fewer points would keep values from
                // the card it showed last.
                invokedHolder.leftTableOne.setText("");
                invokedHolder.leftTableTwo.setText("");
                invokedHolder.leftTableThree.setText("");
                invokedHolder.rightTableOne.setText("");
                invokedHolder.rightTableTwo.setText("");
                invokedHolder.rightTableThree.setText("");
                invokedHolder.more.setVisibility(View.GONE);
                invokedHolder.tableViewGroup.setVisibility(View.VISIBLE);
                // Left cells hold absolute points and right cells hold the gap to the next point,
                // so a gap appears only when a later point exists. With points [1000, 4000]: left
                // one is 1000, right one is 3000 and left two is 4000.
                switch(tablePoints.size()) {
                    case 0:
                        // With no points, the whole table area is hidden.
                        invokedHolder.tableViewGroup.setVisibility(View.GONE);
                        break;
                    case 1: {
                        invokedHolder.leftTableOne.setText(processToTimecode((long) tablePoints.get(0), invokedHolder.leftTableOne.getResources()));
                        break;
                    }
                    case 2: {
                        invokedHolder.leftTableOne.setText(processToTimecode((long) tablePoints.get(0), invokedHolder.leftTableOne.getResources()));
                        invokedHolder.rightTableOne.setText(processToTimecode((long) tablePoints.get(1) - (long) tablePoints.get(0), invokedHolder.rightTableOne.getResources()));
                        invokedHolder.leftTableTwo.setText(processToTimecode((long) tablePoints.get(1), invokedHolder.leftTableTwo.getResources()));
                        break;
                    }
                    case 3: {
                        invokedHolder.leftTableOne.setText(processToTimecode((long) tablePoints.get(0), invokedHolder.leftTableOne.getResources()));
                        invokedHolder.rightTableOne.setText(processToTimecode((long) tablePoints.get(1) - (long) tablePoints.get(0), invokedHolder.rightTableOne.getResources()));
                        invokedHolder.leftTableTwo.setText(processToTimecode((long) tablePoints.get(1), invokedHolder.leftTableTwo.getResources()));
                        invokedHolder.rightTableTwo.setText(processToTimecode((long) tablePoints.get(2) - (long) tablePoints.get(1), invokedHolder.rightTableTwo.getResources()));
                        invokedHolder.leftTableThree.setText(processToTimecode((long) tablePoints.get(2), invokedHolder.leftTableThree.getResources()));
                        break;
                    }
                    // With four or more points, the first four are used: three absolute points
                    // plus three gaps. The fourth point shows only through the last gap, and the
                    // more label becomes visible.
                    default: {
                        invokedHolder.leftTableOne.setText(processToTimecode((long) tablePoints.get(0), invokedHolder.leftTableOne.getResources()));
                        invokedHolder.rightTableOne.setText(processToTimecode((long) tablePoints.get(1) - (long) tablePoints.get(0), invokedHolder.rightTableOne.getResources()));
                        invokedHolder.leftTableTwo.setText(processToTimecode((long) tablePoints.get(1), invokedHolder.leftTableTwo.getResources()));
                        invokedHolder.rightTableTwo.setText(processToTimecode((long) tablePoints.get(2) - (long) tablePoints.get(1), invokedHolder.rightTableTwo.getResources()));
                        invokedHolder.leftTableThree.setText(processToTimecode((long) tablePoints.get(2), invokedHolder.leftTableThree.getResources()));
                        invokedHolder.rightTableThree.setText(processToTimecode((long) tablePoints.get(3) - (long) tablePoints.get(2), invokedHolder.rightTableThree.getResources()));
                        // The label receives size minus 3, so 5 points pass 2.
                        String s = invokedHolder.more.getResources().getString(R.string.recents_more, tablePoints.size() - 3);
                        invokedHolder.more.setText(s);
                        invokedHolder.more.setVisibility(View.VISIBLE);
                        break;
                    }
                }
                // The notice is shown only when the stored context lacks permission.
                invokedHolder.nopermission.setVisibility(((VideoContext) recents.get(position)).hasPermission ? View.GONE : View.VISIBLE);
                invokedHolder.title.setText(((VideoContext) recents.get(position)).name);
                // accessedTime is read as epoch milliseconds. It is shown as weekday, month, day
                // and 12-hour time with an AM/PM marker, in the device's default locale.
                invokedHolder.time.setText(new SimpleDateFormat("EEE, MMM d hh:mma").format(new Date(((VideoContext) recents.get(position)).accessedTime)));
                // Kept on the holder so the card's click listener can look this entry up again.
                invokedHolder.uri = ((VideoContext) recents.get(position)).uri;
                return;
            }
            default: {
                // Timing table row, using the TimingTableAdapter.ViewHolder created by the
                // matching branch of onCreateViewHolder.
                TimingTableAdapter.ViewHolder invokedHolder = (TimingTableAdapter.ViewHolder) holder;
                invokedHolder.point = (long) recents.get(position);
                long point = (long) recents.get(position);
                // The left text is the point itself and the right text is the gap to the next
                // point. With [1000, 2500, 4000] at position 1, left shows 2500 and right shows
                // 1500.
                invokedHolder.leftText.setText(processToTimecode(point, invokedHolder.leftText.getResources()));
                if (position != recents.size() - 1) {
                    long span = (long) recents.get(position+1) - (long) recents.get(position);
                    invokedHolder.rightText.setText(processToTimecode(span, invokedHolder.rightText.getResources()));
                }
                else {
                    // The last row has no following point, so its gap stays blank.
                    invokedHolder.rightText.setText("");
                }
            }
        }
    }

    @NotNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        // The layout and holder type follow classId, the same value onBindViewHolder uses for its
        // casts.
        switch (classId) {
            case 0: {
                Intrinsics.checkNotNullParameter(parent, "parent");
                View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.control_recycled_recents_entry, parent, false);
                Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
                // In this mode, context was stored as a Context.
                return new RecentsAdapter.ViewHolder(inflate, (Context) context);
            }
            default: {
                Intrinsics.checkNotNullParameter(parent, "parent");
                View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.control_recycled_timingtable_row, parent, false);
                Intrinsics.checkNotNullExpressionValue(inflate, "inflate(...)");
                // In this mode, context was stored as the receiver.
                return new TimingTableAdapter.ViewHolder(inflate, (TableControlUpdateReceiver) context);
            }
        }
    }

    /**
     * Card holder for mode 0: it looks up the card's views once and wires the click handler and
     * rounded outline on the card.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView leftTableOne;
        public final TextView leftTableTwo;
        public final TextView leftTableThree;
        public final TextView rightTableOne;
        public final TextView rightTableTwo;
        public final TextView rightTableThree;
        public final TextView more;
        public final LinearLayout tableViewGroup;
        public final TextView title;
        public final TextView time;
        public final ConstraintLayout nopermission;
        /**
         * Set on each bind; it is null until the first bind, and clicks before then do nothing.
         */
        public String uri;

        public ViewHolder(@NotNull final View view, @NotNull Context context) {
            super(view);
            Intrinsics.checkNotNullParameter(context, "context");
            // Each lookup is checked non-null, so a layout missing one of these ids throws here
            // rather than later on bind.
            View findViewById = view.findViewById(R.id.RecentsEntryLeftTableOne);
            Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
            leftTableOne = (TextView) findViewById;
            View findViewById2 = view.findViewById(R.id.RecentsEntryLeftTableTwo);
            Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
            leftTableTwo = (TextView) findViewById2;
            View findViewById3 = view.findViewById(R.id.RecentsEntryLeftTableThree);
            Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
            leftTableThree = (TextView) findViewById3;
            View findViewById4 = view.findViewById(R.id.RecentsEntryRightTableOne);
            Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
            rightTableOne = (TextView) findViewById4;
            View findViewById5 = view.findViewById(R.id.RecentsEntryRightTableTwo);
            Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
            rightTableTwo = (TextView) findViewById5;
            View findViewById6 = view.findViewById(R.id.RecentsEntryRightTableThree);
            Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
            rightTableThree = (TextView) findViewById6;
            View findViewById7 = view.findViewById(R.id.RecentsEntryTableVis);
            Intrinsics.checkNotNullExpressionValue(findViewById7, "findViewById(...)");
            tableViewGroup = (LinearLayout) findViewById7;
            View findViewById8 = view.findViewById(R.id.RecentsEntryMore);
            Intrinsics.checkNotNullExpressionValue(findViewById8, "findViewById(...)");
            more = (TextView) findViewById8;
            View findViewById9 = view.findViewById(R.id.RecentsEntryTitle);
            Intrinsics.checkNotNullExpressionValue(findViewById9, "findViewById(...)");
            title = (TextView) findViewById9;
            View findViewById10 = view.findViewById(R.id.recentsEntryTime);
            Intrinsics.checkNotNullExpressionValue(findViewById10, "findViewById(...)");
            time = (TextView) findViewById10;
            View findViewById11 = view.findViewById(R.id.RecentsEntryNopermNotice);
            Intrinsics.checkNotNullExpressionValue(findViewById11, "findViewById(...)");
            nopermission = (ConstraintLayout) findViewById11;
            // The card's root container, which receives both the click listener and the rounded
            // outline.
            final ConstraintLayout constraintLayout = view.findViewById(R.id.RecentsEntryCard);

            constraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view2) {
                    // The field is read at click time, so the handler follows whichever entry the
                    // holder is bound to now.
                    String str = uri;
                    if (str != null) {
                        // Rebuilds the VideoContext for this URI; its hasPermission flag decides
                        // between the dialog and the player.
                        VideoContext resurrectedContext = LookupService.summonContext(view.getContext(), str);
                        if (!resurrectedContext.hasPermission) {
                            // Walk up the context wrappers to find the hosting activity
                            Context searchContext = view.getContext();
                            FragmentActivity activity = null;
                            while (searchContext instanceof ContextWrapper) {
                                if (searchContext instanceof FragmentActivity) {
                                    activity = (FragmentActivity) searchContext;
                                    break;
                                }
                                searchContext = ((ContextWrapper) searchContext).getBaseContext();
                            }
                            // If the wrapper chain contains no FragmentActivity, no dialog is
                            // shown and the click has no visible effect.
                            FragmentManager fm = activity != null ? activity.getSupportFragmentManager() : null;
                            if (fm != null) new NoPermissionDialogFragment(resurrectedContext).show(fm, null);
                        } else {
                            // The new access time is written out through LookupService before
                            // PlayerActivity opens.
                            resurrectedContext.accessedTime = System.currentTimeMillis();
                            LookupService.saveDirectoryToDisk(constraintLayout.getContext());
                            Context context = view.getContext();
                            Intent intent = new Intent(view.getContext(), PlayerActivity.class);
                            // The context travels as a Serializable extra under the key
                            // videocontext.
                            intent.putExtra("videocontext", resurrectedContext);
                            context.startActivity(intent);
                        }
                    }
                }
            });

            constraintLayout.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public final void getOutline(View view2, Outline outline) {
                    // The radius is 10 dp converted to pixels on each call. Width and height are
                    // read when the outline is requested, so the shape follows the card's current
                    // size.
                    outline.setRoundRect(0, 0, view2.getWidth(), view2.getHeight(), Utils.pxFromAndroidDp(view.getContext(), 10));
                }
            });

            // Without this, the outline would not clip the card's children to the rounded corners.
            constraintLayout.setClipToOutline(true);
        }

    }

}

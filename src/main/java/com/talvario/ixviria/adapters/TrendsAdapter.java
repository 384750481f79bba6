/*
 * Renders each ScoreHistory in the list as a card with a filled line chart of its dated scores, a
 * title, a date and an animated score. getView turns the history into chart entries via
 * getXYValues and picks the title and colors from the history's handle. It then sets up the chart
 * and shows the last entry's score and date. On lists that are not the dashboard, dragging across
 * the chart highlights points. During a drag the gesture listener pauses scrolling of the parent
 * GraphListView, and the value-selected listener swaps the score and date to the highlighted
 * point; both fall back to the last entry once the gesture ends or nothing is selected.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.widgets.GraphListView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.DateScore;
import com.talvario.sdk.types.ScoreHistory;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.robinhood.ticker.TickerView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TrendsAdapter extends ArrayAdapter {
    public static final String TAG = "TrendsAdapter";
    private Context context;
    /**
     * Same list handed to the superclass; getView reads items from it directly by position.
     */
    private List<ScoreHistory> scoreHistories;
    /**
     * Shared by getView and both chart listeners for the full date shown on the card; it uses the
     * device's default locale for month names.
     */
    private SimpleDateFormat formatter;
    /**
     * When true, charts ignore touch entirely, so none of the highlight or gesture handling set up
     * in getView ever fires.
     */
    private boolean isDashboard;

    public TrendsAdapter(Context context, int resource, List<ScoreHistory> objects, boolean isDashboard) {
        super(context, resource, resource, objects);
        this.context = context;
        scoreHistories = objects;
        this.isDashboard = isDashboard;
        formatter = new SimpleDateFormat("MMM d, yyyy");
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        CLog.d(TAG, "getView");
        ScoreHistory scoreHistory = scoreHistories.get(position);
        // Entries are built before the empty check, so an empty history yields an empty list that
        // is never charted.
        ArrayList<Entry> values = getXYValues(scoreHistory);
        final TrendHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with attachToRoot false; the list attaches the row itself.
            convertView = inflater.inflate(R.layout.trends_item, parent, false);
        }
        // Uses a holder stored in the view's tag when one exists; otherwise the four child views
        // are looked up afresh on this call.
        if (convertView.getTag() != null) {
            holder = (TrendsAdapter.TrendHolder) convertView.getTag();
        } else {
            holder = new TrendHolder();
            holder.score = (TickerView) convertView.findViewById(R.id.score);
            holder.chart = (LineChart) convertView.findViewById(R.id.linechart);
            holder.graphTitle = (TextView) convertView.findViewById(R.id.graph_title);
            holder.date = (TextView) convertView.findViewById(R.id.date);
        }
        // The starting colors are overwritten on every path below; only the empty title survives,
        // for a null or unmatched handle.
        String title = "";
        int lineColor = R.color.speeding_line;
        int underColor = R.color.braking_under;
        ScoreHistory.Handle handle = scoreHistory.handle;

        // Each handle maps to a title string and a line and fill color pair, and several handles
        // share a pair; for example NIGHT and DISTANCE both reuse the distraction colors.
        if (handle != null) {
            switch (handle) {
                case BRAKING:
                    title = context.getResources().getString(R.string.trends_braking_title);
                    lineColor = R.color.braking_line;
                    underColor = R.color.braking_under;
                    break;
                case ACCELERATION:
                    title = context.getResources().getString(R.string.trends_acceleration_title);
                    lineColor = R.color.acceleration_line;
                    underColor = R.color.acceleration_under;
                    break;
                case SPEEDING:
                    title = context.getResources().getString(R.string.trends_speeding_title);
                    lineColor = R.color.speeding_line;
                    underColor = R.color.speeding_under;
                    break;
                case DISTRACTION:
                    title = context.getResources().getString(R.string.trends_distraction_title);
                    lineColor = R.color.distraction_line;
                    underColor = R.color.distraction_under;
                    break;
                case CORNERING:
                    title = context.getResources().getString(R.string.trends_cornering_title);
                    lineColor = R.color.cornering_line;
                    underColor = R.color.cornering_under;
                    break;
                case ROADS:
                    title = context.getResources().getString(R.string.trends_roads_title);
                    // uses the coverage colors
                    lineColor = R.color.overall_line;
                    underColor = R.color.overall_under;
                    break;
                case COVERAGE:
                    title = context.getResources().getString(R.string.trends_coverage_title);
                    lineColor = R.color.overall_line;
                    underColor = R.color.overall_under;
                    break;
                case NIGHT:
                    title = context.getResources().getString(R.string.trends_night_title);
                    lineColor = R.color.distraction_line;
                    underColor = R.color.distraction_under;
                    break;
                case OVERALL:
                    title = context.getResources().getString(R.string.trends_overall_title);
                    lineColor = R.color.overall_line;
                    underColor = R.color.overall_under;
                    break;
                case TIME_OF_DAY:
                    title = context.getResources().getString(R.string.trends_time_of_day_title);
                    lineColor = R.color.braking_line;
                    underColor = R.color.braking_under;
                    break;
                case DISTANCE:
                    title = context.getResources().getString(R.string.trends_distance_title);
                    lineColor = R.color.distraction_line;
                    underColor = R.color.distraction_under;
                    break;
                case SMOOTHNESS:
                    title = context.getResources().getString(R.string.trends_smoothness_title);
                    lineColor = R.color.speeding_line;
                    underColor = R.color.speeding_under;
                    break;
                // An unmatched handle keeps the empty title, gets the neutral tool_bar colors and
                // is logged as an error.
                default:
                    lineColor = R.color.tool_bar;
                    underColor = R.color.tool_bar;
                    CLog.e(TAG, "supplied unknown handle " + scoreHistory.handle);
                    break;
            }
        } else {
            // A null handle gets the same neutral colors, without logging.
            lineColor = R.color.tool_bar;
            underColor = R.color.tool_bar;
        }

        holder.graphTitle.setText(title + " ");
        // The score text takes the same color as the chart line.
        holder.score.setTextColor(ContextCompat.getColor(context, lineColor));

        // An empty history clears any chart left from a recycled row and blanks the date and
        // score. It returns before values.get below, which needs at least one entry.
        if (scoreHistory.data.size() == 0) {
            holder.chart.clear();
            holder.date.setText("");
            // A ticker that never got its character lists throws on setText and has no score yet.
            if (holder.score.isCharacterListsSet()) {
                holder.score.setText("");
            }
            return convertView;
        }


        // A single filled series: the line in lineColor, the area below in underColor, no circles
        // or value labels, and crosshair lines drawn for the highlighted point.
        LineDataSet dataSet = new LineDataSet(values, "Scores");
        dataSet.setColor(ContextCompat.getColor(context, lineColor));
        dataSet.setCircleColor(0);
        dataSet.setCircleRadius(1.0f);
        dataSet.setDrawCircles(false);
        dataSet.setValueTextSize(9.0f);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(ContextCompat.getColor(context,underColor));
        dataSet.setLineWidth(3.0f);
        dataSet.setHighlightEnabled(true);
        dataSet.setDrawVerticalHighlightIndicator(true);
        dataSet.setDrawHorizontalHighlightIndicator(true);
        dataSet.setDrawValues(false);

        // create a data object with the data sets
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);
        LineData data = new LineData(dataSets);
        // set data
        holder.chart.setData(data);
        holder.chart.getDescription().setEnabled(false);
        // Dashboard charts are static. Elsewhere a drag moves the highlight across points instead
        // of panning, and pinch scaling and tap highlighting are off.
        if (isDashboard){
            holder.chart.setTouchEnabled(false);
        }else{
            holder.chart.setTouchEnabled(true);
            holder.chart.setScaleEnabled(false);

            holder.chart.setHighlightPerDragEnabled(true);
            holder.chart.setDragEnabled(true);
            holder.chart.setHighlightPerTapEnabled(false);
        }
        // The last entry in list order stands for the most recent score. The list is non-empty
        // here because of the early return above, and both listeners fall back to this entry.
        final Entry mostRecentScore = values.get(values.size() - 1);
        holder.chart.setOnChartGestureListener(new OnChartGestureListener() {
            @Override
            public void onChartGestureStart(MotionEvent motionEvent, ChartTouchListener.ChartGesture lastPerformedGesture) {
                CLog.d(TAG,"gesture start: "+motionEvent.getX()+" "+motionEvent.getY()+" "+lastPerformedGesture.name());
                // When a drag starts, scrolling of the enclosing list is switched off so it
                // doesn't compete with the highlight drag. parent must be a GraphListView, or the
                // cast throws.
                if (lastPerformedGesture == ChartTouchListener.ChartGesture.DRAG) {
                    GraphListView graphListView = (GraphListView)parent;
                    graphListView.setScrollingEnabled(false);
                }
            }

            @Override
            public void onChartGestureEnd(MotionEvent motionEvent, ChartTouchListener.ChartGesture lastPerformedGesture) {
                CLog.d(TAG,"gesture end: "+motionEvent.getX()+" "+motionEvent.getY()+" "+lastPerformedGesture.name());
                // Any gesture except a single tap restores list scrolling, clears the highlight
                // and puts back the most recent score and date.
                if (lastPerformedGesture != ChartTouchListener.ChartGesture.SINGLE_TAP) {
                    GraphListView graphListView = (GraphListView)parent;
                    graphListView.setScrollingEnabled(true);
                    holder.chart.highlightValue(null);
                    holder.score.setText(""+roundToTenth(mostRecentScore.getY()));
                    // DateFormat.format accepts the Float x value as a Number of epoch
                    // milliseconds.
                    holder.date.setText(CommonUtils.replaceArabicDigits(""+formatter.format(mostRecentScore.getX())));
                }

            }

            @Override
            public void onChartLongPressed(MotionEvent motionEvent) {
                // Highlights the point nearest the touch and passes true, so the value-selected
                // listener below runs and updates the score and date.
                Highlight h = holder.chart.getHighlightByTouchPoint(motionEvent.getX(),motionEvent.getY());
                holder.chart.highlightValue(h,true);  // call back for value selected
                CLog.d(TAG, "long press: " + motionEvent.getX() + " " + motionEvent.getY());
            }

            @Override
            public void onChartDoubleTapped(MotionEvent motionEvent) {

            }

            @Override
            public void onChartSingleTapped(MotionEvent motionEvent) {
                CLog.d(TAG, "single tap: " + motionEvent.getX() + " " + motionEvent.getY());
            }

            @Override
            public void onChartFling(MotionEvent motionEvent, MotionEvent motionEvent1, float velocityX, float velocityY) {
                // Only logs flings that move more vertically than horizontally; nothing else
                // changes.
                if (Math.abs(motionEvent1.getX()-motionEvent.getX()) < Math.abs(motionEvent1.getY()-motionEvent.getY())) {
                    CLog.d(TAG, "gesture: Up and down fling");
                }
            }

            @Override
            public void onChartScale(MotionEvent motionEvent, float v, float v1) {

            }

            @Override
            public void onChartTranslate(MotionEvent motionEvent, float v, float v1) {

            }
        });
        // highlight line interaction callback
        holder.chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight h) {
                // Shows the selected point's score rounded to one decimal, and its x value turned
                // back from milliseconds into a date.
                holder.score.setText(""+roundToTenth(entry.getY()));
                Date d = new Date((long)entry.getX());
                holder.date.setText(CommonUtils.replaceArabicDigits(formatter.format(d)));
            }

            @Override
            public void onNothingSelected() {
                holder.score.setText(""+roundToTenth(mostRecentScore.getY()));
                Date d = new Date((long)mostRecentScore.getX());
                holder.date.setText(CommonUtils.replaceArabicDigits(formatter.format(d)));
            }
        });
        // Bottom-axis labels come from DateXAxisFormatter. The y axis runs from the trendsYaxisMin
        // integer resource up to 100, and the right axis and the legend are hidden.
        XAxis xAxisBottom = holder.chart.getXAxis();
        xAxisBottom.setValueFormatter(new DateXAxisFormatter());
        xAxisBottom.setDrawGridLines(false);
        xAxisBottom.setPosition(XAxis.XAxisPosition.BOTTOM);
        AxisBase leftAxis = holder.chart.getAxisLeft();
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(context.getResources().getInteger(R.integer.trendsYaxisMin));
        leftAxis.setAxisMaximum(100);
        AxisBase rightAxis = holder.chart.getAxisRight();
        rightAxis.setEnabled(false);
        holder.chart.getLegend().setEnabled(false);
        // invalidate redraws the chart with the new data and settings.
        holder.chart.invalidate();

        holder.date.setText(CommonUtils.replaceArabicDigits(""+formatter.format(mostRecentScore.getX())));
        // an empty character followed by the digits 0-9
        char[] characterList = new char[11];
        characterList[0] = '\0';
        for (int i = 0; i < 10; i++) {
            characterList[i + 1] = (char) ('0' + i);
        }
        // The list is set before setText so the ticker has the digits to animate between when the
        // score changes.
        // The ticker puts the empty character in front of every list itself and rejects a list
        // holding it, so only the digits are passed.
        holder.score.setCharacterLists(new String(characterList, 1, characterList.length - 1));
        // Set after the character lists; for example, a last score of 87.46 shows as 87.5.
        holder.score.setText(""+roundToTenth(mostRecentScore.getY()));
        return convertView;
    }

    /**
     * Builds one chart entry per DateScore in list order, with x as the date in epoch milliseconds
     * stored as a float and y as the score. An empty history gives an empty list.
     */
    public ArrayList<Entry> getXYValues(ScoreHistory scoreHistory) {
        ArrayList<Entry> values = new ArrayList<>();
        List<DateScore> dateScores = scoreHistory.data;
        for (DateScore dateScore : dateScores) {
            Entry e = new Entry(dateScore.date.getTime(), dateScore.score);
            values.add(e);
        }
        return values;
    }

    /**
     * Turns an x-axis value back into a millisecond timestamp and labels it with the short month
     * and day, without the year. A new SimpleDateFormat is created for each label.
     */
    public class DateXAxisFormatter implements IAxisValueFormatter {
        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            Date d = new Date((long)value);
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d");
            return CommonUtils.replaceArabicDigits(formatter.format(d));
        }
    }

    /**
     * View references for one row; the private constructor limits creation to this adapter.
     */
    public static class TrendHolder {
        public ViewGroup container;
        public TextView graphTitle;
        public TextView date;
        public TickerView score;
        public LineChart chart;

        private TrendHolder() {}
    }

    /**
     * Rounds to one decimal by scaling by ten: 87.46 becomes 874.6, rounds to 875, then divides
     * back to 87.5.
     */
    public float roundToTenth(float v){
        return Math.round(v*10f)/10f;
    }
}

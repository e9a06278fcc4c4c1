/*
 * Converts the graph JSON into node objects in setGraph, then lays them out and paints them in
 * onDraw. setGraph rebuilds both lists and calls invalidate. On every pass, onDraw recomputes each
 * node's x and y from the current view size before painting, so the layout follows resizes. Lines
 * are painted first, then domain circles, then app circles on top.
 */
package com.quavitec.privacy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.quavitec.privacy.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The live view's connections graph: each app is a node on the inner ring, joined to a node on
 * the outer ring for every domain it reached. A domain reached by several apps is one node joined
 * to each of them, which makes the web. Blocked domains are red, allowed ones green.
 * Fed with LiveViewFragment's graph JSON: "domainList" holds the app names and
 * "totalThirdPartyDomainList" at the same index that app's domains, a blocked one prefixed "Blocked-".
 */
public class SpyderWebView extends View {
    /**
     * The prefix is stripped from the shown label, but the map key keeps it, so "Blocked-a.com"
     * and "a.com" become two separate nodes.
     */
    private static final String BLOCKED_PREFIX = "Blocked-";

    /**
     * Only app nodes fill links; x and y are written by placeOnRing during onDraw.
     */
    public static final class Node {
        public final String label;
        public final boolean blocked;
        public final List<Node> links = new ArrayList<>();
        float x;
        float y;

        Node(String label, boolean blocked) {
            this.label = label;
            this.blocked = blocked;
        }
    }

    public final List<Node> apps = new ArrayList<>();
    public final List<Node> domains = new ArrayList<>();

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint nodePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private final int appColor;
    private final int allowedColor;
    private final int blockedColor;

    public SpyderWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        linePaint.setColor(ContextCompat.getColor(context, R.color.grey));
        linePaint.setStrokeWidth(density);
        textPaint.setColor(ContextCompat.getColor(context, R.color.color_dark_gray));
        textPaint.setTextSize(12 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        appColor = ContextCompat.getColor(context, R.color.colorPrimary);
        allowedColor = ContextCompat.getColor(context, R.color.allowed_percentage_color);
        blockedColor = ContextCompat.getColor(context, R.color.blocked_percentage_color);
    }

    /**
     * graph must hold a "domainList" array and, when that has entries, a
     * "totalThirdPartyDomainList" array.
     */
    public void setGraph(JSONObject graph) {
        apps.clear();
        // Keyed by the raw string so that a domain shared by several apps is one node; insertion
        // order fixes its position on the ring.
        Map<String, Node> domainNodes = new LinkedHashMap<>();
        JSONArray appNames = graph.optJSONArray("domainList");
        JSONArray domainLists = graph.optJSONArray("totalThirdPartyDomainList");
        for (int i = 0; i < appNames.length(); i++) {
            Node app = new Node(appNames.optString(i), false);
            // A missing or non-array entry at i gives null, which leaves that app with no links.
            JSONArray appDomains = domainLists.optJSONArray(i);
            for (int j = 0; appDomains != null && j < appDomains.length(); j++) {
                String domain = appDomains.optString(j);
                Node node = domainNodes.get(domain);
                if (node == null) {
                    boolean blocked = domain.startsWith(BLOCKED_PREFIX);
                    node = new Node(blocked ? domain.substring(BLOCKED_PREFIX.length()) : domain, blocked);
                    domainNodes.put(domain, node);
                }
                // A domain listed twice for the same app, e.g. ["a.com","a.com"], yields one line.
                if (!app.links.contains(node)) {
                    app.links.add(node);
                }
            }
            apps.add(app);
        }
        domains.clear();
        domains.addAll(domainNodes.values());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Leaves a 24dp margin for labels: a 400x600 px view at density 2 gives centerX 200,
        // centerY 300 and a radius of 200 - 48 = 152.
        float outerRadius = Math.min(centerX, centerY) - 24 * density;
        // A single app sits at the centre; several go on a ring a third as wide, about 50.7 px in
        // that example.
        placeOnRing(apps, apps.size() > 1 ? outerRadius / 3 : 0, centerX, centerY);
        placeOnRing(domains, outerRadius, centerX, centerY);
        for (Node app : apps) {
            for (Node domain : app.links) {
                canvas.drawLine(app.x, app.y, domain.x, domain.y, linePaint);
            }
        }
        for (Node domain : domains) {
            drawNode(canvas, domain, domain.blocked ? blockedColor : allowedColor, 6 * density);
        }
        for (Node app : apps) {
            drawNode(canvas, app, appColor, 10 * density);
        }
    }

    private void placeOnRing(List<Node> nodes, float radius, float centerX, float centerY) {
        for (int i = 0; i < nodes.size(); i++) {
            // Index 0 starts at the top (-π/2), and because y grows downward the rest go
            // clockwise: four nodes land top, right, bottom, left.
            double angle = 2 * Math.PI * i / nodes.size() - Math.PI / 2;
            nodes.get(i).x = centerX + (float) (radius * Math.cos(angle));
            nodes.get(i).y = centerY + (float) (radius * Math.sin(angle));
        }
    }

    private void drawNode(Canvas canvas, Node node, int color, float radius) {
        nodePaint.setColor(color);
        canvas.drawCircle(node.x, node.y, radius, nodePaint);
        // kept inside the view, so a long label at the ring's side is not cut off
        float halfWidth = textPaint.measureText(node.label) / 2;
        // When the label is wider than the view, Math.max wins and the label starts at the left
        // edge.
        float x = Math.max(halfWidth, Math.min(getWidth() - halfWidth, node.x));
        // The baseline sits one text size below the circle's bottom edge.
        canvas.drawText(node.label, x, node.y + radius + textPaint.getTextSize(), textPaint);
    }
}

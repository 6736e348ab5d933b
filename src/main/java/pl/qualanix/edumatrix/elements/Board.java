/*
 * Renders and stores a 10×10 grid of bricks, drawn either as a front side with lettered columns
 * and coloured margin cells or as a rear side with X/Y axes and column headers. All layout uses a
 * fixed 1200×1200 logical space, and each coordinate is multiplied by scale (size/1200) times zoom
 * to get pixels; posX/posY give the logical centre of the visible window. Images are cached in
 * three layers: emptyBoard (background only), nonEmptyBoard (background plus bricks) and bitmap
 * (the cropped size×size view). Any call that changes bricks, side or zoom drops the later layers
 * so getBitmap rebuilds them. The grid can be written as a hex text string or in an older binary
 * stream format.
 */
package pl.qualanix.edumatrix.elements;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

import pl.qualanix.edumatrix.MainActivity;
import pl.qualanix.edumatrix.MainView;
import pl.qualanix.edumatrix.R;
import pl.qualanix.edumatrix.messages.InformationMessage;

public class Board {
    /**
     * Backgrounds built at zoom 1, one per side, shared across instances. getEmptyBoard returns
     * one only when its pixel width equals the width it would build, and stores one only while its
     * slot is still null, so the first size built at zoom 1 is the one kept.
     */
    private static Bitmap noZoomEmptyFrontBoard = null;
    private static Bitmap noZoomEmptyRearBoard = null;

    /**
     * Background without bricks, (int)(1200·scale·zoom) pixels square; rebuilt whenever side or
     * zoom changes.
     */
    private Bitmap emptyBoard = null;
    /**
     * Whole board with bricks, at the same pixel size as emptyBoard and not yet cropped to the
     * view; null means stale.
     */
    private Bitmap nonEmptyBoard = null;
    /**
     * Final size×size view; null means stale. Panning clears only this layer because the bricks do
     * not change.
     */
    private Bitmap bitmap = null;

    /**
     * Indexed [column][row], both 0..9; no method checks the range, so indexes outside it throw
     * ArrayIndexOutOfBoundsException.
     */
    private Brick[][] bricks = new Brick[10][10];
    private int size = 0;
    private boolean front = true;
    /**
     * Pixels per logical unit at zoom 1, e.g. size 600 gives 0.5.
     */
    private float scale = 1;
    /**
     * Ranges from 1 up to 1.5/scale; see increaseZoom and decreaseZoom.
     */
    private float zoom = 1;
    /**
     * Logical centre of the view; at zoom 1, move clamps both coordinates to exactly 600.
     */
    private int posX = 600;
    private int posY = 600;

    /**
     * Copies the view settings and the background image. The brick array is new but holds the same
     * Brick objects, and the brick layer and view start null so the first getBitmap rebuilds them.
     */
    public Board(Board board) {
        this.size = board.size;
        this.front = board.front;
        this.scale = board.scale;
        this.zoom = board.zoom;
        this.posX = board.posX;
        this.posY = board.posY;
        this.emptyBoard = board.emptyBoard;
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                this.bricks[x][y] = board.bricks[x][y];
    }

    /**
     * Zoom is forced back to 1 because emptyBoard is rebuilt for the new size, and the centre is
     * clamped to match.
     */
    public Board(Board board, int size) {
        this.size = size;
        this.front = board.front;
        this.scale = size / 1200f;
        this.zoom = 1f;
        this.posX = board.posX;
        this.posY = board.posY;
        // Runs after zoom is set to 1 because move reads zoom to compute the allowed range, which
        // at zoom 1 is only 600.
        move(0f, 0f);
        // Must follow the scale and zoom assignments because getEmptyBoard reads both.
        this.emptyBoard = getEmptyBoard();
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                this.bricks[x][y] = board.bricks[x][y];
    }

    /**
     * A new board starts unzoomed and centred at 600,600 with every cell empty.
     */
    public Board(boolean front, int size) {
        this.size = size;
        this.front = front;
        this.scale = size / 1200f;
        this.emptyBoard = getEmptyBoard();
        clear();
    }

    /**
     * Builds lazily: reuses bitmap if present; otherwise rebuilds nonEmptyBoard if it is stale,
     * then crops it into a new size×size view.
     */
    public Bitmap getBitmap() {
        if (this.bitmap != null)
            return this.bitmap;

        this.bitmap = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(this.bitmap);

        if (this.nonEmptyBoard == null) {
            this.nonEmptyBoard = Bitmap.createBitmap(this.emptyBoard.getWidth(),
                    this.emptyBoard.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas board = new Canvas(this.nonEmptyBoard);

            board.drawBitmap(this.emptyBoard, new Matrix(), null);
            // Each brick is placed at the logical centre of its cell, 128+105·index, which is also
            // the centre of the holes painted by getEmptyBoard, and is given scale·zoom as the
            // pixel factor.
            for (int y = 0; y < 10; y++)
                for (int x = 0; x < 10; x++)
                    if (this.bricks[x][y] != null)
                        this.bricks[x][y].draw(board, 128 + 105 * x, 128 + 105 * y, Brick.SPATIAL, this.zoom * this.scale);
        }
        // The full board is stretched into a square of half-width zoom·600 logical units around
        // posX/posY, and anything outside size×size is clipped. Example: size 600, zoom 2, posX
        // 600 gives left (600−1200)·0.5 = −300 and right 900, so only the middle half of the board
        // is visible.
        canvas.drawBitmap(this.nonEmptyBoard,
                new Rect(0, 0, this.nonEmptyBoard.getWidth(), this.nonEmptyBoard.getHeight()),
                new RectF((this.posX - this.zoom * 600f) * this.scale,
                        (this.posY - this.zoom * 600f) * this.scale,
                        (this.posX + this.zoom * 600f) * this.scale,
                        (this.posY + this.zoom * 600f) * this.scale),
                null);

        return this.bitmap;
    }

    /**
     * Drops both derived layers; emptyBoard stays because it depends only on side, size and zoom.
     */
    public void releaseBitmaps() {
        this.bitmap = null;
        this.nonEmptyBoard = null;
    }

    /**
     * Empties every cell and invalidates the cached images.
     */
    public void clear() {
        releaseBitmaps();
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                this.bricks[x][y] = null;
    }

    /**
     * Paints the background for the current side at pixel factor scale·zoom, or returns a shared
     * zoom-1 image of matching width. Needs MainView.getInstance() to supply resources.
     */
    private Bitmap getEmptyBoard() {
        float zoom = this.scale * this.zoom;

        // Unzoomed boards are shared between instances as long as the size matches
        if (this.zoom == 1) {
            // The width check makes a board of a different size build its own image rather than
            // reuse one of the wrong size.
            if (this.front && Board.noZoomEmptyFrontBoard != null &&
                    (Board.noZoomEmptyFrontBoard.getWidth() == (int)(1200 * zoom))) {
                return Board.noZoomEmptyFrontBoard;
            } else if (!this.front && Board.noZoomEmptyRearBoard != null &&
                    (Board.noZoomEmptyRearBoard.getWidth() == (int)(1200 * zoom))) {
                return Board.noZoomEmptyRearBoard;
            }
        }

        Resources res = MainView.getInstance().getResources();

        Bitmap board = Bitmap.createBitmap((int)(1200 * zoom), (int)(1200 * zoom), Bitmap.Config.ARGB_8888);

        Bitmap wood1 = BitmapFactory.decodeResource(res, R.drawable.wood_dark);
        Bitmap wood2 = BitmapFactory.decodeResource(res, R.drawable.wood_light);
        Bitmap edgeLeftHole = BitmapFactory.decodeResource(res, R.drawable.edge_left_hole);
        Bitmap edgeRightHole = BitmapFactory.decodeResource(res, R.drawable.edge_right_hole);
        Bitmap hole = BitmapFactory.decodeResource(res, R.drawable.hole);
        Canvas canvas = new Canvas(board);

        Rect wood1Rect = new Rect(0, 0, wood1.getWidth(), wood1.getHeight());
        Rect wood2Rect = new Rect(0, 0, wood2.getWidth(), wood2.getHeight());
        Rect holeRect = new Rect(0, 0, hole.getWidth(), hole.getHeight());

        // Clamping the loop variable to 1080 forces one last tile flush with the edge (1080+120 =
        // 1200), and the next step of 60 then ends the loop; only tiles in the last column or row
        // are drawn.
        for (int y = 12; y < 1140; y += 60) {
            if (y > 1080) y = 1080;
            for (int x = 12; x < 1140; x += 60) {
                if (x > 1080) x = 1080;
                if ((x == 1080) || (y == 1080))
                    canvas.drawBitmap(wood1, wood1Rect,
                            new RectF(x * zoom, y * zoom, (x + 120) * zoom, (y + 120) * zoom), null);
            }
        }
        // Same clamp pattern with 1068, so the lighter frame ends at 1188. Only tiles touching one
        // of the four edges are drawn, and consecutive 120-unit tiles overlap by half.
        for (int y = 0; y < 1128; y += 60) {
            if (y > 1068) y = 1068;
            for (int x = 0; x < 1128; x += 60) {
                if (x > 1068) x = 1068;
                if ((x == 0) || (y == 0) || (x == 1068) || (y == 1068))
                    canvas.drawBitmap(wood2, wood2Rect,
                            new RectF(x * zoom, y * zoom, (x + 120) * zoom, (y + 120) * zoom), null);
            }
        }

        // Ten holes per axis, from 66 to 1011. Each is 123 units wide, so its centre sits at about
        // 128+105·index, matching the brick and label positions.
        for (int y = 66; y < 1116; y += 105)
            for (int x = 66; x < 1116; x += 105)
                canvas.drawBitmap(hole, holeRect,
                        new RectF(x * zoom, y * zoom, (x + 123) * zoom, (y + 123) * zoom), null);

        Paint paintLargeBlackFont = new Paint();
        paintLargeBlackFont.setColor(Color.BLACK);
        paintLargeBlackFont.setAntiAlias(true);
        paintLargeBlackFont.setStyle(Paint.Style.FILL);
        paintLargeBlackFont.setTextAlign(Paint.Align.CENTER);
        paintLargeBlackFont.setTextSize(40 * zoom);
        paintLargeBlackFont.setTypeface(Typeface.DEFAULT_BOLD);

        // Front side: margin cells and divider lines split the grid between columns/rows 0–5
        // (orange) and 6–9 (blue); letters label the columns and numbers label the rows.
        if (this.front) {
            Paint paintBlackLine = new Paint();
            paintBlackLine.setColor(Color.BLACK);
            paintBlackLine.setAntiAlias(true);
            paintBlackLine.setStyle(Paint.Style.STROKE);
            paintBlackLine.setStrokeWidth(3 * zoom);

            Paint paintOrange = new Paint();
            paintOrange.setColor(Color.rgb(255, 128, 0));
            paintOrange.setAntiAlias(true);
            paintOrange.setStyle(Paint.Style.FILL);
            paintOrange.setAlpha(160);

            Paint paintBlue = new Paint();
            paintBlue.setColor(Color.rgb(0, 128, 255));
            paintBlue.setAntiAlias(true);
            paintBlue.setStyle(Paint.Style.FILL);
            paintBlue.setAlpha(160);

            // Margin band between 16 and 70 logical units along the top and left edges, truncated
            // to whole pixels.
            int outer = (int)(16 * zoom);
            int inner = (int)(70 * zoom);
            // The orange divider at 701..708 straddles 705, the boundary between cells 5 and 6;
            // the blue strips at 1121..1128 close the far edges.
            canvas.drawRect(new RectF(701 * zoom, inner, 708 * zoom, 699 * zoom), paintOrange);
            canvas.drawRect(new RectF(inner, 701 * zoom, 699 * zoom, 708 * zoom), paintOrange);
            canvas.drawRect(new RectF (1121 * zoom, inner, 1128 * zoom, 699 * zoom), paintBlue);
            canvas.drawRect(new RectF(inner, 1121 * zoom, 699 * zoom, 1128 * zoom), paintBlue);
            canvas.drawRect(new RectF(1121 * zoom, 711 * zoom, 1128 * zoom, 1119 * zoom), paintBlue);
            canvas.drawRect(new RectF(711 * zoom, 1121 * zoom, 1119 * zoom, 1128 * zoom), paintBlue);
            // 27 alternating 7-unit dashes, spaced 15 apart, continue the divider from 716 to 1113
            // across the blue part.
            for (int i = 0; i < 27; i++) {
                int x = 716 + i * 15;
                Paint paint;
                if ((i % 2) == 0)
                    paint = paintBlue;
                else
                    paint = paintOrange;
                canvas.drawRect(new RectF(701 * zoom, x * zoom, (701 + 7) * zoom, (x + 7) * zoom), paint);
                canvas.drawRect(new RectF(x * zoom, (701) * zoom, (x + 7) * zoom, (701 + 7) * zoom), paint);
            }
            // Margin cell i covers 75+105·i to 180+105·i, the same span getFieldX maps to index i.
            // The first cell is stretched to start at 70 (the inner band), and the last is trimmed
            // to 699 so it stops before the divider.
            for (int i = 0; i < 6; i++) {
                int x1 = 75 + i * 105;
                if (i == 0)
                    x1 -= 5;
                int x2 = 180 + i * 105;
                if (i == 5)
                    x2 -= 6;
                // Compound assignment on an int truncates the scaled value to whole pixels.
                x1 *= zoom;
                x2 *= zoom;
                canvas.drawRect(new Rect(outer, x1, inner, x2), paintOrange);
                canvas.drawRect(new Rect(x1, outer, x2, inner), paintOrange);
                canvas.drawRect(new Rect(outer, x1, inner, x2), paintBlackLine);
                canvas.drawRect(new Rect(x1, outer, x2, inner), paintBlackLine);
            }
            // Blue cells start at 711 and end at 1119, leaving gaps where the divider strips lie.
            for (int i = 6; i < 10; i++) {
                int x1 = 75 + i * 105;
                if (i == 6)
                    x1 += 6;
                int x2 = 180 + i * 105;
                if (i == 9)
                    x2 -= 6;
                x1 *= zoom;
                x2 *= zoom;
                canvas.drawRect(new Rect(outer, x1, inner, x2), paintBlue);
                canvas.drawRect(new Rect(x1, outer, x2, inner), paintBlue);
                canvas.drawRect(new Rect(outer, x1, inner, x2), paintBlackLine);
                canvas.drawRect(new Rect(x1, outer, x2, inner), paintBlackLine);
            }
            canvas.drawRect(new Rect(outer, outer, inner, (int)(1131 * zoom)), paintBlackLine);
            canvas.drawRect(new Rect(outer, outer, (int)(1131 * zoom), inner), paintBlackLine);
            // x and y each take the values 699 and 1119, giving four 12-unit squares at the
            // divider corners.
            for (int y = 699; y < 1200; y += 420) {
                for (int x = 699; x < 1200; x += 420) {
                    canvas.drawRect(
                            new Rect((int)(x * zoom), (int)(y * zoom),
                                    (int)((x + 12) * zoom), (int)((y + 12) * zoom)),
                            paintBlackLine);
                }
            }
            // Column letters A–J sit over the cell centres; row numbers 1–10 use a baseline 15
            // units below each centre.
            for (int i = 0; i < 10; i++) {
                Character alpha = (char)('A' + i);
                Integer numeric = i + 1;
                canvas.drawText(alpha.toString(), (128 + i * 105) * zoom, 58 * zoom, paintLargeBlackFont);
                canvas.drawText(numeric.toString(), 42 * zoom, (143 + i * 105) * zoom, paintLargeBlackFont);
            }
        } else {
            // Rear side: a green X axis along the bottom and a red Y axis up the left edge, dashed
            // centre lines, ticks, axis numbers, column headers and compass letters.
            Paint paintBlackLine = new Paint();
            paintBlackLine.setColor(Color.BLACK);
            paintBlackLine.setAntiAlias(true);
            paintBlackLine.setStyle(Paint.Style.STROKE);
            paintBlackLine.setStrokeWidth(5 * zoom);

            Paint paintGreenFont = new Paint();
            paintGreenFont.setColor(Color.rgb(0, 128, 0));
            paintGreenFont.setAntiAlias(true);
            paintGreenFont.setStyle(Paint.Style.FILL);
            paintGreenFont.setTextAlign(Paint.Align.CENTER);
            paintGreenFont.setTextSize(40 * zoom);
            paintGreenFont.setTypeface(Typeface.DEFAULT_BOLD);

            Paint paintRedFont = new Paint();
            paintRedFont.setColor(Color.rgb(192, 0, 0));
            paintRedFont.setAntiAlias(true);
            paintRedFont.setStyle(Paint.Style.FILL);
            paintRedFont.setTextAlign(Paint.Align.CENTER);
            paintRedFont.setTextSize(40 * zoom);
            paintRedFont.setTypeface(Typeface.DEFAULT_BOLD);

            Paint paintLargeGreenLine = new Paint();
            paintLargeGreenLine.setColor(Color.rgb(0, 128, 0));
            paintLargeGreenLine.setAntiAlias(true);
            paintLargeGreenLine.setStyle(Paint.Style.STROKE);
            paintLargeGreenLine.setStrokeWidth(6 * zoom);

            Paint paintLargeRedLine = new Paint();
            paintLargeRedLine.setColor(Color.rgb(192, 0, 0));
            paintLargeRedLine.setAntiAlias(true);
            paintLargeRedLine.setStyle(Paint.Style.STROKE);
            paintLargeRedLine.setStrokeWidth(6 * zoom);

            Paint paintSmallBlackFont = new Paint();
            paintSmallBlackFont.setColor(Color.BLACK);
            paintSmallBlackFont.setAntiAlias(true);
            paintSmallBlackFont.setStyle(Paint.Style.FILL);
            paintSmallBlackFont.setTextAlign(Paint.Align.CENTER);
            paintSmallBlackFont.setTextSize(19.5f * zoom);
            paintSmallBlackFont.setTypeface(Typeface.DEFAULT_BOLD);

            Paint paintSmallRedFont = new Paint();
            paintSmallRedFont.setColor(Color.rgb(192, 0, 0));
            paintSmallRedFont.setAntiAlias(true);
            paintSmallRedFont.setStyle(Paint.Style.FILL);
            paintSmallRedFont.setTextAlign(Paint.Align.CENTER);
            paintSmallRedFont.setTextSize(19.5f * zoom);
            paintSmallRedFont.setTypeface(Typeface.DEFAULT_BOLD);

            Paint paintSmallGreenFont = new Paint();
            paintSmallGreenFont.setColor(Color.rgb(0, 128, 0));
            paintSmallGreenFont.setAntiAlias(true);
            paintSmallGreenFont.setStyle(Paint.Style.FILL);
            paintSmallGreenFont.setTextAlign(Paint.Align.CENTER);
            paintSmallGreenFont.setTextSize(19.5f * zoom);
            paintSmallGreenFont.setTypeface(Typeface.DEFAULT_BOLD);

            Paint paintSmallBlueFont = new Paint();
            paintSmallBlueFont.setColor(Color.rgb(0, 64, 192));
            paintSmallBlueFont.setAntiAlias(true);
            paintSmallBlueFont.setStyle(Paint.Style.FILL);
            paintSmallBlueFont.setTextAlign(Paint.Align.CENTER);
            paintSmallBlueFont.setTextSize(19.5f * zoom);
            paintSmallBlueFont.setTypeface(Typeface.DEFAULT_BOLD);

            // Despite the names, x is the pixel position of the bottom/right axis line and y that
            // of the top/left one; dr is the tick half-length and the radius of the origin and
            // centre circles.
            float x = (int)(1160 * zoom);
            float y = (int)(28 * zoom);
            float dr = (int)(7 * zoom);
            float center = (int)(600 * zoom);

            // The X axis runs right along the bottom edge from the origin at (y, x), ending in the
            // filled arrowhead built next.
            canvas.drawLine(y + dr, x, x - 30 * zoom, x, paintLargeGreenLine);
            Path arrow1 = new Path();
            arrow1.moveTo(x - 20 * zoom, x);
            arrow1.lineTo(x -54 * zoom, x - 16 * zoom);
            arrow1.lineTo(x -54 * zoom, x + 16 * zoom);
            canvas.drawPath(arrow1, paintGreenFont);

            // The Y axis rises from the origin along the left edge to near the top, with its
            // arrowhead pointing up.
            canvas.drawLine(y, x - dr, y, y + 30 * zoom, paintLargeRedLine);
            Path arrow2 = new Path();
            arrow2.moveTo(y, y + 20 * zoom);
            arrow2.lineTo(y - 16 * zoom, y + 54 * zoom);
            arrow2.lineTo(y + 16 * zoom, y + 54 * zoom);
            canvas.drawPath(arrow2, paintRedFont);

            // 66 dashes per centre line, from 100 to 1097. Index 33 would sit at 595..602, on the
            // centre circle, so it is skipped.
            for (int i = 0; i < 67; i++) {
                if (i == 33)
                    continue;
                int pos = 100 + i * 15;
                canvas.drawRect(new RectF(596 * zoom, pos * zoom, 603 * zoom, (pos + 7) * zoom), paintRedFont);
                canvas.drawRect(new RectF(pos * zoom, 596 * zoom, (pos + 7) * zoom, 603 * zoom), paintGreenFont);
            }

            canvas.drawCircle(y, x, dr, paintBlackLine);
            canvas.drawCircle(center, center, dr, paintBlackLine);

            canvas.drawText("X", x, x + 13 * zoom, paintGreenFont);
            canvas.drawText("Y", y, y + 13 * zoom, paintRedFont);
            // Tick i sits at the centre of cell i on both axes. Bottom numbers read left to right.
            // Left numbers are placed at x−pos+53 so they count upward: at factor 1, label 1 is at
            // 1160−128+53 = 1085, beside the bottom row.
            for (int i = 0; i < 10; i++) {
                Integer numeric = i + 1;
                float pos = (128 + i * 105) * zoom;
                canvas.drawLine(pos, x - dr, pos, x + dr, paintBlackLine);
                canvas.drawLine(y - dr, pos, y + dr, pos, paintBlackLine);
                canvas.drawText(numeric.toString(), pos, x - 15 * zoom, paintLargeBlackFont);
                canvas.drawText(numeric.toString(), y + 30 * zoom, x - pos + 53 * zoom, paintLargeBlackFont);
            }
            Bitmap symbolMove = BitmapFactory.decodeResource(res, R.drawable.symbol_move);
            canvas.drawBitmap(symbolMove,
                    new Rect(0, 0, symbolMove.getWidth(), symbolMove.getHeight()),
                    new RectF(x - 70 * zoom, y - 4 * zoom, x + 14 * zoom, y + 80 * zoom),
                    null);

            // Headers over columns 0–8 name the digit place or role of each column, with "=<>"
            // over the middle one.
            canvas.drawText(res.getString(R.string.tens), 128 * zoom, 56 * zoom, paintSmallRedFont);
            canvas.drawText(res.getString(R.string.units), 233 * zoom, 56 * zoom, paintSmallGreenFont);
            canvas.drawText(res.getString(R.string.operation), 338 * zoom, 56 * zoom, paintSmallBlackFont);
            canvas.drawText(res.getString(R.string.tens), 443 * zoom, 56 * zoom, paintSmallRedFont);
            canvas.drawText(res.getString(R.string.units), 548 * zoom, 56 * zoom, paintSmallGreenFont);
            canvas.drawText("=<>", 653 * zoom, 62 * zoom, paintLargeBlackFont);
            canvas.drawText(res.getString(R.string.hundreds), 758 * zoom, 56 * zoom, paintSmallBlueFont);
            canvas.drawText(res.getString(R.string.tens), 863 * zoom, 56 * zoom, paintSmallRedFont);
            canvas.drawText(res.getString(R.string.units), 968 * zoom, 56 * zoom, paintSmallGreenFont);
            canvas.drawText("N", 1131 * zoom, 32 * zoom, paintSmallBlackFont);
            canvas.drawText("S", 1131 * zoom, 113 * zoom, paintSmallBlackFont);
            canvas.drawText("W", 1090 * zoom, 72 * zoom, paintSmallBlackFont);
            canvas.drawText("E", 1170 * zoom, 72 * zoom, paintSmallBlackFont);
        }

        // The edge images are painted for both sides, after the side-specific content, so they sit
        // on top.
        canvas.drawBitmap(edgeLeftHole, new Rect(0, 0, edgeLeftHole.getWidth(), edgeLeftHole.getHeight()),
                new RectF(0, 542 * zoom, 50 * zoom, 662 * zoom), null);
        canvas.drawBitmap(edgeRightHole, new Rect(0, 0, edgeRightHole.getWidth(), edgeRightHole.getHeight()),
                new RectF(1130 * zoom, 542 * zoom, 1203 * zoom, 680 * zoom), null);

        // Only unzoomed images are stored, and an existing entry is never replaced.
        if (this.zoom == 1) {
            if (this.front) {
                if (Board.noZoomEmptyFrontBoard == null)
                    Board.noZoomEmptyFrontBoard = board;
            } else {
                if (Board.noZoomEmptyRearBoard == null)
                    Board.noZoomEmptyRearBoard = board;
            }
        }

        return board;
    }

    /**
     * Skips the update when the same object, or a brick with equal id and colour, is already
     * there, so the cached images survive redundant puts; passing null empties the cell.
     */
    public void putBrick(int x, int y, Brick brick) {
        if (this.bricks[x][y] == brick)
            return;
        if ((this.bricks[x][y] != null) &&
            (brick != null) &&
            (this.bricks[x][y].getId() == brick.getId()) &&
            (this.bricks[x][y].getColor() == brick.getColor()))
            return;

        // The caches are dropped so the next getBitmap redraws the brick layer.
        releaseBitmaps();
        this.bricks[x][y] = brick;
    }

    /**
     * Removing from an empty cell leaves the caches untouched.
     */
    public void removeBrick(int x, int y) {
        if (this.bricks[x][y] == null)
            return;

        releaseBitmaps();
        this.bricks[x][y] = null;
    }

    public Brick getBrick(int x, int y) {
        return this.bricks[x][y];
    }

    // Side marker followed by the hex ids of all bricks, row by row
    @Override
    public String toString() {
        // Output is "01" for front or "00" for rear, then two hex digits per cell with x varying
        // fastest; load reads the cells back in the same order. The result is 202 characters when
        // every id fits in two digits.
        StringBuilder builder = new StringBuilder();
        builder.append(this.front ? "01" : "00");
        for (int y = 0; y < 10; y++) {
            for (int x = 0; x < 10; x++) {
                builder.append(String.format(Locale.getDefault(),"%02X", Brick.getId(this.bricks[x][y])));
            }
        }
        return builder.toString();
    }

    /**
     * Reads the side marker, then one brick per cell in toString order. An unknown marker throws
     * before anything changes; an error from Brick.read leaves the cells read so far already
     * replaced.
     */
    public void load(BufferedReader reader) throws Exception {
        String input = MainView.readLimitedString(reader, 2);
        if (input.equals("01"))
            this.front = true;
        else if (input.equals("00"))
            this.front = false;
        else
            throw new Exception("Invalid board kind.");
        // The side may have changed, so the empty image is rebuilt and the cached ones dropped.
        this.emptyBoard = getEmptyBoard();
        // The brick layer was composed on the old background, so it must be dropped after
        // emptyBoard is replaced.
        releaseBitmaps();

        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                this.bricks[x][y] = Brick.read(reader);
    }

    public void save(BufferedWriter writer) throws IOException {
        writer.write(toString());
    }

    /**
     * Reads the binary layout written by saveOld: a boolean for the side, then, for each cell row
     * by row, a presence flag followed by the brick data when the flag is set.
     */
    public void loadOld(DataInputStream reader) throws IOException {
        boolean front = reader.readBoolean();
        // The background is rebuilt only when the stored side differs from the current one.
        if (this.front != front) {
            this.front = !this.front;
            this.emptyBoard = getEmptyBoard();
        }
        releaseBitmaps();
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                if (reader.readBoolean()) {
                    // A placeholder brick is created, then filled in by its own loadOld.
                    this.bricks[x][y] = new Brick(-1, -1);
                    this.bricks[x][y].loadOld(reader);
                } else {
                    this.bricks[x][y] = null;
                }
    }

    /**
     * Writes in exactly the order loadOld reads: the side flag, then a presence flag per cell,
     * with brick data only for occupied cells.
     */
    public void saveOld(DataOutputStream writer) throws IOException {
        writer.writeBoolean(this.front);
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                if (this.bricks[x][y] == null) {
                    writer.writeBoolean(false);
                } else {
                    writer.writeBoolean(true);
                    this.bricks[x][y].saveOld(writer);
                }

    }

    /**
     * Multiplies zoom by 1.1, up to the cap, and returns whether it changed. The centre needs no
     * re-clamp here because a larger zoom only widens the range move allows.
     */
    public boolean increaseZoom() {
        boolean changed = false;
        float zoom = this.zoom * 1.1f;
        // The cap keeps scale·zoom at most 1.5, so the background is never wider than 1800 pixels;
        // e.g. size 600 (scale 0.5) allows zoom 3. For sizes above 1800 the cap is below 1, and
        // zoom never grows.
        if (zoom > 1.5f / this.scale)
            zoom = 1.5f / this.scale;
        if (this.zoom < zoom) {
            this.zoom = zoom;
            this.emptyBoard = getEmptyBoard();
            releaseBitmaps();
            changed = true;
        }
        return changed;
    }

    public boolean decreaseZoom() {
        boolean changed = false;
        float zoom = this.zoom / 1.1f;
        // The floor also absorbs float rounding, since dividing by 1.1 after multiplying by it may
        // land just under 1.
        if (zoom < 1.0f)
            zoom = 1.0f;
        if (this.zoom > zoom) {
            this.zoom = zoom;
            this.emptyBoard = getEmptyBoard();
            releaseBitmaps();
            // A smaller zoom narrows the allowed centre range, so the current position is clamped
            // again.
            move(0f, 0f);
            changed = true;
        }
        return changed;
    }

    /**
     * Rebuilds even when zoom is already 1; at zoom 1, getEmptyBoard may return the shared image.
     */
    public void resetZoom() {
        this.zoom = 1.0f;
        this.emptyBoard = getEmptyBoard();
        releaseBitmaps();
        move(0f, 0f);
    }

    public float getZoom() {
        return this.zoom;
    }

    /**
     * Maps a view pixel x to a column 0–9 by undoing scale, pan and zoom, then shifting by 525 so
     * that cell i covers logical 75+105·i to 180+105·i; returns −1 outside the grid. Example:
     * scale 1, zoom 1, posX 600 and x 128 give (128−600+525)/105 ≈ 0.5, which is column 0.
     */
    public int getFieldX(float x) {
        float positionX = (((((x / this.scale) - this.posX) / this.zoom) + 525) / 105);
        // The range check runs on the float because the int cast truncates toward zero, which
        // would turn −0.5 into column 0.
        if ((positionX < 0) || (positionX >= 10))
            return -1;
        else
            return (int)positionX;
    }

    /**
     * Same mapping as getFieldX, applied to rows with posY.
     */
    public int getFieldY(float y) {
        float positionY = (((((y / this.scale) - this.posY) / this.zoom) + 525) / 105);
        if ((positionY < 0) || (positionY >= 10))
            return -1;
        else
            return (int)positionY;
    }

    /**
     * Pans by the given offsets divided by zoom, truncated to int, and clamps the centre so the
     * stretched board covers the whole view. posX ≤ zoom·600 keeps the board's left edge at or
     * left of 0, and posX ≥ 1200−zoom·600 keeps its right edge at or past 1200; e.g. zoom 1.5
     * allows 300..900. Returns whether the centre moved.
     */
    public boolean move(float dx, float dy) {
        boolean changed = false;
        int x = (int)(this.posX + dx / this.zoom);
        int y = (int)(this.posY + dy / this.zoom);

        // At zoom 1 both bounds are 600, so the centre cannot move.
        if (x < (int)(1200 - this.zoom * 600))
            x = (int)(1200 - this.zoom * 600);
        else if (x > (int)(this.zoom * 600))
            x = (int)(this.zoom * 600);

        if (y < (int)(1200 - this.zoom * 600))
            y = (int)(1200 - this.zoom * 600);
        else if (y > (int)(this.zoom * 600))
            y = (int)(this.zoom * 600);

        if ((this.posX != x) || (this.posY != y)) {
            this.posX = x;
            this.posY = y;
            // Only the cropped view is stale; nonEmptyBoard still holds the right content.
            this.bitmap = null;
            changed = true;
        }
        return changed;
    }

    public boolean isFrontBoard() {
        return this.front;
    }

    public boolean isEmpty() {
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 10; x++)
                if (this.bricks[x][y] != null)
                    return false;

        return true;
    }

    /**
     * Overlays the clipboard: each occupied cell in it replaces this board's cell by reference,
     * while its empty cells leave this board's bricks in place. A null clipboard shows a message
     * and returns false.
     */
    public boolean paste(Board clipBoard) {
        boolean changed = false;

        if (clipBoard != null) {
            for (int y = 0; y < 10; y++)
                for (int x = 0; x < 10; x++)
                    if ((clipBoard.bricks[x][y] != null) && (clipBoard.bricks[x][y] != this.bricks[x][y])) {
                        changed = true;
                        this.bricks[x][y] = clipBoard.bricks[x][y];
                    }
            if (changed) {
                this.bitmap = null;
                this.nonEmptyBoard = null;
            }
        } else {
            InformationMessage.show(R.string.clipboard_is_empty);
        }

        return changed;
    }

    /**
     * Saves the current view, cropped as on screen at size×size pixels, as a PNG under
     * Pictures/Edumatrix on external storage. Returns the file's absolute path, or null when the
     * folder cannot be created or writing fails.
     */
    public String export() {
        File publicDirectory = new File(Environment.getExternalStorageDirectory() + "/Pictures/Edumatrix");
        if (!publicDirectory.exists()) {
            if (!publicDirectory.mkdirs())
                return null;
        }

        // Pick the first free numbered file name
        int i = 0;
        File file;
        // Counts up from image0001.png to the first name that does not exist; past 9999 the number
        // simply widens beyond four digits.
        do {
            i++;
            String name = String.format(Locale.getDefault(), "image%04d.png", i);
            file = new File(publicDirectory, name);
        } while (file.exists());

        FileOutputStream outputStream = null;
        String result = null;
        try {
            outputStream = new FileOutputStream(file);
            // For PNG, Bitmap.compress ignores the quality argument.
            getBitmap().compress(Bitmap.CompressFormat.PNG, 95, outputStream);
            result = file.getAbsolutePath();
        } catch (Exception exception) {
            exception.printStackTrace();
            // On failure the partly written file is deleted.
            file.delete();
            result = null;
        } finally {
            // After the stream is closed, the media scanner is asked, through both a broadcast and
            // MediaScannerConnection, to index the path. Errors here are only printed and do not
            // change the returned value.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                    MainActivity.getInstance().getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    MediaScannerConnection.scanFile( MainActivity.getInstance(), new String[] { file.getAbsolutePath() }, new String[] { "image/png" }, null );
                    getMediaStorageState();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Maps the external storage state to 0 for mounted, 1 for mounted read-only and 2 for anything
     * else.
     */
    public static int getMediaStorageState() {
        int result;
        String status = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(status))
            result = 0;
        else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(status))
            result = 1;
        else
            result = 2;

        return result;
    }
}

/*
 * Finds four corner points of a region of set bits in a BitMatrix by growing a rectangle outward
 * from a small start square. The constructor fixes the start square and rejects one that does not
 * fit inside the image. detect() pushes the right, bottom, left and top sides outward in turn
 * until none of them touches a set bit, and fails with NotFoundException if a side reaches the
 * image edge. It then searches each corner with diagonal cuts through getBlackPointOnSegment, and
 * centerEdges moves the four hits one pixel each before they are returned.
 */
package app.detector;

import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.detector.MathUtils;

import com.google.zxing.common.BitMatrix;

public final class WhiteRectangleDetector {
    private final BitMatrix image;

    /**
     * The start square's bounds in pixels, fixed by the constructor; detect copies them into
     * locals, so each call grows a fresh rectangle from the same square.
     */
    private final int left;
    private final int right;
    private final int top;
    private final int bottom;
    private final int width;
    private final int height;


    /**
     * Returns the points in the order leftTop, leftBottom, rightTop, rightBottom, each moved one
     * pixel on both axes.
     */
    private ResultPoint[] centerEdges(ResultPoint rightBottom, ResultPoint leftBottom, ResultPoint rightTop, ResultPoint leftTop) {
        float rightBottomX = rightBottom.getX();
        float rightBottomY = rightBottom.getY();
        float leftBottomX = leftBottom.getX();
        float leftBottomY = leftBottom.getY();
        float rightTopX = rightTop.getX();
        float rightTopY = rightTop.getY();
        float leftTopX = leftTop.getX();
        float leftTopY = leftTop.getY();
        float imageWidth = (float) this.width;
        // When the right-bottom hit lies in the left half of the image, a second offset set is
        // used; for example leftTop then moves left and down instead of right and down.
        if (rightBottomX < imageWidth / 2.0f) {
            return new ResultPoint[]{new ResultPoint(leftTopX - 1.0f, leftTopY + 1.0f), new ResultPoint(leftBottomX + 1.0f, leftBottomY + 1.0f), new ResultPoint(rightTopX - 1.0f, rightTopY - 1.0f), new ResultPoint(rightBottomX + 1.0f, rightBottomY - 1.0f)};
        }
        return new ResultPoint[]{new ResultPoint(leftTopX + 1.0f, leftTopY + 1.0f), new ResultPoint(leftBottomX + 1.0f, leftBottomY - 1.0f), new ResultPoint(rightTopX - 1.0f, rightTopY + 1.0f), new ResultPoint(rightBottomX - 1.0f, rightBottomY - 1.0f)};
    }

    /**
     * Checks an inclusive run of pixels: horizontal scans row fixed over x, otherwise column fixed
     * over y. For example (235, 245, 325, false) tests the eleven pixels of column 325 from row
     * 235 to 245.
     */
    private boolean containsBlackPoint(int start, int end, int fixed, boolean horizontal) {
        if (horizontal) {
            while (start <= end) {
                if (this.image.get(start, fixed)) {
                    return true;
                }
                start++;
            }
        } else {
            while (start <= end) {
                if (this.image.get(fixed, start)) {
                    return true;
                }
                start++;
            }
        }
        return false;
    }

    private ResultPoint getBlackPointOnSegment(float aX, float aY, float bX, float bY) {
        // Samples dist points, dist being the rounded length. For a=(10,20) and b=(13,17) the
        // length rounds to 4, so four pixels are tested, moving 0.75 on each axis from a and
        // stopping short of b. A length that rounds to 0 tests nothing and gives null.
        int dist = MathUtils.round(MathUtils.distance(aX, aY, bX, bY));
        float steps = (float) dist;
        float xStep = (bX - aX) / steps;
        float yStep = (bY - aY) / steps;
        for (int i = 0; i < dist; i++) {
            float step = (float) i;
            int x = MathUtils.round((step * xStep) + aX);
            int y = MathUtils.round((step * yStep) + aY);
            if (this.image.get(x, y)) {
                return new ResultPoint((float) x, (float) y);
            }
        }
        return null;
    }

    public ResultPoint[] detect() throws NotFoundException {
        int left = this.left;
        int right = this.right;
        int top = this.top;
        int bottom = this.bottom;
        boolean inside = true;
        boolean topFound = false;
        boolean rightFound = false;
        boolean bottomFound = false;
        boolean leftFound = false;
        // Each pass moves the sides outward, and another pass runs only if some side moved because
        // its border line still held a set bit.
        boolean blackOnBorder = true;
        // grow the rectangle while any of its borders still touches a black point
        while (blackOnBorder) {
            blackOnBorder = false;
            boolean rightBlack = true;
            // Until a side meets its first black line it keeps moving over white too; after that
            // it stops at the first all-white line. The found flags outlive the pass, so later
            // passes move a side only across black.
            while ((rightBlack || !rightFound) && right < this.width) {
                rightBlack = containsBlackPoint(top, bottom, right, false);
                if (rightBlack) {
                    right++;
                    blackOnBorder = true;
                    rightFound = true;
                } else if (!rightFound) {
                    right++;
                }
            }
            // Each later side is scanned only if the previous one stayed inside the image;
            // reaching the edge falls through to the failure below.
            if (right < this.width) {
                boolean bottomBlack = true;
                while ((bottomBlack || !bottomFound) && bottom < this.height) {
                    bottomBlack = containsBlackPoint(left, right, bottom, true);
                    if (bottomBlack) {
                        bottom++;
                        blackOnBorder = true;
                        bottomFound = true;
                    } else if (!bottomFound) {
                        bottom++;
                    }
                }
                if (bottom < this.height) {
                    boolean leftBlack = true;
                    while ((leftBlack || !leftFound) && left >= 0) {
                        leftBlack = containsBlackPoint(top, bottom, left, false);
                        if (leftBlack) {
                            left--;
                            blackOnBorder = true;
                            leftFound = true;
                        } else if (!leftFound) {
                            left--;
                        }
                    }
                    if (left >= 0) {
                        boolean topBlack = true;
                        while ((topBlack || !topFound) && top >= 0) {
                            topBlack = containsBlackPoint(left, right, top, true);
                            if (topBlack) {
                                top--;
                                blackOnBorder = true;
                                topFound = true;
                            } else if (!topFound) {
                                top--;
                            }
                        }
                        if (top >= 0) {
                            // All four sides are still inside, so the loop condition alone decides
                            // whether another pass runs.
                            continue;
                        }
                    }
                }
            }
            // Reached only when a side ran off the image, which ends the search with
            // NotFoundException.
            inside = false;
            break;
        }
        if (inside) {
            // The rectangle's width bounds every corner search: cut sizes run from 1 up to maxSize
            // - 1.
            int maxSize = right - left;
            ResultPoint rightBottom = null;
            int leftBottomStep = 1;
            ResultPoint leftBottom = null;
            while (leftBottom == null && leftBottomStep < maxSize) {
                // For left=100 and bottom=200, step 3 cuts from (100,197) to (103,200), a diagonal
                // across the corner, so the hit comes from the smallest cut that touches a set
                // bit.
                leftBottom = getBlackPointOnSegment((float) left, (float) (bottom - leftBottomStep), (float) (left + leftBottomStep), (float) bottom);
                leftBottomStep++;
            }
            if (leftBottom != null) {
                int leftTopStep = 1;
                ResultPoint leftTop = null;
                while (leftTop == null && leftTopStep < maxSize) {
                    leftTop = getBlackPointOnSegment((float) left, (float) (top + leftTopStep), (float) (left + leftTopStep), (float) top);
                    leftTopStep++;
                }
                if (leftTop != null) {
                    int rightTopStep = 1;
                    ResultPoint rightTop = null;
                    while (rightTop == null && rightTopStep < maxSize) {
                        rightTop = getBlackPointOnSegment((float) right, (float) (top + rightTopStep), (float) (right - rightTopStep), (float) top);
                        rightTopStep++;
                    }
                    if (rightTop != null) {
                        int rightBottomStep = 1;
                        while (rightBottom == null && rightBottomStep < maxSize) {
                            rightBottom = getBlackPointOnSegment((float) right, (float) (bottom - rightBottomStep), (float) (right - rightBottomStep), (float) bottom);
                            rightBottomStep++;
                        }
                        if (rightBottom != null) {
                            return centerEdges(rightBottom, leftBottom, rightTop, leftTop);
                        }
                        // A corner without a hit makes the whole detection fail.
                        throw NotFoundException.getNotFoundInstance();
                    }
                    throw NotFoundException.getNotFoundInstance();
                }
                throw NotFoundException.getNotFoundInstance();
            }
            throw NotFoundException.getNotFoundInstance();
        }
        throw NotFoundException.getNotFoundInstance();
    }

    public WhiteRectangleDetector(BitMatrix image) throws NotFoundException {
        // The default start is a 10 pixel square at the centre; in a 640x480 image that gives left
        // 315, right 325, top 235, bottom 245.
        this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
    }

    public WhiteRectangleDetector(BitMatrix image, int initSize, int x, int y) throws NotFoundException {
        this.image = image;
        this.height = image.getHeight();
        this.width = image.getWidth();
        int halfSize = initSize / 2;
        this.left = x - halfSize;
        this.right = x + halfSize;
        this.top = y - halfSize;
        this.bottom = y + halfSize;
        // A start square touching or crossing the image edge is rejected at once.
        if (this.top < 0 || this.left < 0 || this.bottom >= this.height || this.right >= this.width) {
            throw NotFoundException.getNotFoundInstance();
        }
    }
}

/*
 * Loads two raw-resource tables of P and S travel times and interpolates both at a given depth and
 * distance. Each table is a DEP_DIM × DIS_DIM grid of little-endian floats, stored row by row with
 * depth as the row. read_travel_tbl fills the byte arrays and has to succeed before
 * pickup_travel_time gives meaningful times; until then every cell reads as 0. pickup_travel_time
 * maps depth and distance to a centre row and column plus fractional offsets, reads a 3×3
 * neighbourhood through PICKUP, and interpolates quadratically, first along distance and then
 * along depth. Results are left in p_time and s_time for the getters, while the int return is only
 * a status.
 */
package com.renvanix.l10s.common;

import android.content.Context;

import com.renvanix.l10s.R;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class Travel_2001 {

    /**
     * 100064 bytes = DEP_DIM 106 × DIS_DIM 236 cells × 4 bytes per float; s_t uses the same
     * layout.
     */
    private byte[] p_t = new byte[100064];
    private byte[] s_t = new byte[100064];
    /**
     * Hold the result of the latest pickup_travel_time call; each call overwrites both.
     */
    private float p_time, s_time;

    private Context context;
    private static final int DEP_DIM = 106;
    private static final int DIS_DIM = 236;

    public Travel_2001(Context cont) {
        context = cont;
    }

    public float get_p_time() {
        return p_time;
    }

    public float get_s_time() {
        return s_time;
    }

    /**
     * Returns false if either resource cannot be opened or holds fewer than 100064 bytes, because
     * readFully then throws EOFException, which the catch turns into false.
     */
    public boolean read_travel_tbl() {
        InputStream p_is, s_is;
        try {
            p_is = context.getResources().openRawResource(R.raw.p_travel2001);
            s_is = context.getResources().openRawResource(R.raw.s_travel2001);
            new DataInputStream(p_is).readFully(p_t);
            new DataInputStream(s_is).readFully(s_t);
            p_is.close();
            s_is.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /* Interpolates the P and S travel times from the tables for the given depth and distance */
    public int pickup_travel_time(float xdepth, float delta) {
        int i_pdel, j_depth;
        double depth = xdepth;
        float f_pdel, f_depth;
        float ttpt[] = new float[3];
        float ttst[] = new float[3];

        // Depth outside -3..700 returns -1 and distance above 2000 returns -2; both set the two
        // times to 9999.9, and success returns 0.
        if (depth < -3.0 || depth > 700.0) {
            p_time = (float) 9999.9;
            s_time = (float) 9999.9;
            return (-1);
        } else if (delta > 2000.0) {
            p_time = (float) 9999.9;
            s_time = (float) 9999.9;
            return (-2);
        } else {
            if (delta <= 2000.0) {
                // Distance bands: 2 per column up to 50 (columns 0–25), 5 up to 200 (columns
                // 25–55), 10 up to 2000 (columns 55–235). f_pdel is the offset from centre column
                // i_pdel in grid steps, kept within -1..1 so columns i_pdel-1 and i_pdel+1 always
                // exist. Example: delta 11 gives i=(int)6.0=6 and f=5.5-6=-0.5, halfway back
                // towards column 5.
                if (delta <= 50.0) {
                    i_pdel = (int) ((delta + 1.0F) / 2.0F);
                    f_pdel = delta / 2.0F - i_pdel;
                    // Column 0 cannot be a centre, so the centre moves to 1. Example: delta 0.5
                    // gives i=0, f=0.25, which becomes i=1, f=-0.75.
                    if (i_pdel < 1.0) {   /* 0 <= distance < 1 */
                        f_pdel -= 1.0;   /*  f_pdel < 0 */
                        i_pdel = 1;
                    } else if (i_pdel == 25) {
                        f_pdel += 1.0;   /* 49 <= distance */
                        i_pdel = 24;
                    }

                } else if (delta <= 200.0) {
                    // Example: delta 60 gives i=(int)2.5=2 and f=12-2-10=0, then i=27, which is
                    // column 25 + (60-50)/5.
                    i_pdel = (int) ((delta - 47.5F) / 5.0F);
                    f_pdel = delta / 5.0F - i_pdel - 10.0F;
                    i_pdel += 25;
                    if (i_pdel == 25) {  /* 50 < distance < 52.5 */
                        f_pdel -= 1.0;
                        i_pdel = 26;
                    } else if (i_pdel == 55) {  /*  197.5 <= distance <= 200 */
                        f_pdel += 1.0;
                        i_pdel = 54;
                    }
                    /* -1 < f < 1 */
                } else {
                    // Example: delta 2000 gives i=180 and f=200-180-20=0, then i=235, which is
                    // moved to 234 with f=1 so the right neighbour is the last column, 235.
                    i_pdel = (int) ((delta - 195.0F) / 10.0F);
                    f_pdel = delta / 10.0F - i_pdel - 20.0F;
                    i_pdel += 55;
                    if (i_pdel == 55) {    /*   200 < distance < 205 */
                        f_pdel -= 1.0;
                        i_pdel = 56;
                    } else if (i_pdel == 235) {    /* 1995 <= distance <= 2000 */
                        f_pdel += 1.0;
                        i_pdel = 234;
                    }
                    /* -1 < f < 1 */
                }

            } else {
                i_pdel = (int) (delta + 50) / 100;
                f_pdel = delta / 100.0F - i_pdel;
                i_pdel += 215;
                if (i_pdel < 235) {
                    f_pdel -= 1.0;
                    i_pdel = 235;
                } else if (i_pdel > 314) {
                    f_pdel += 1.0;
                    i_pdel = 314;
                }
                /* 235 <= i_pdel <= 314 */
            }

            if (delta <= 2000.0) {
                // Depth rows use the same three bands (2 up to 50, 5 up to 200, 10 up to 700).
                // Depth 700 ends as j=104, f=1, reaching row 105, the last of DEP_DIM.
                if (!(depth <= 50.0)) {
                    if (!(depth <= 200.0)) {

                        j_depth = (int) (xdepth - 195.0F) / 10;
                        f_depth = xdepth / 10.0F - j_depth - 20.0F;
                        j_depth += 55;
                        if (j_depth == 55) {
                            f_depth -= 1.0;
                            j_depth = 56;
                        } else if (j_depth == 105) {
                            j_depth = 104;
                            f_depth += 1.0;
                        }   /* -1 < f < 1 */

                    } else {
                        j_depth = (int) (xdepth - 47.5F) / 5;
                        f_depth = xdepth / 5.0F - j_depth - 10.0F;
                        j_depth += 25;
                        if (j_depth == 25) {
                            f_depth -= 1.0;
                            j_depth = 26;
                        } else if (j_depth == 55) {
                            f_depth += 1.0;
                            j_depth = 54;
                        }        /* -1 < f < 1       */
                    }

                } else {
                    // Depth −3 gives (int) −2 / 2 = −1, so the row is kept at 0 or more first.
                    j_depth = Math.max((int) (xdepth + 1.0F) / 2, 0);
                    f_depth = xdepth / 2.0F - j_depth;
                    if (j_depth == 0) {
                        f_depth -= 1.0;
                        j_depth = 1;
                    } else if (j_depth == 25) {
                        f_depth += 1.0;
                        j_depth = 24;
                    }        /* -1 < f < 1 */
                }
            } else {    /* delta > 2000.0   */

                if (!(depth <= 200.0)) {
                    j_depth = (int) (xdepth - 190.0F) / 20;
                    f_depth = xdepth / 20.0F - j_depth - 10.0F;
                    j_depth += 20;
                    if (j_depth < 21) {
                        f_depth -= 1.0;
                        j_depth = 21;
                    } else if (j_depth > 44) {
                        f_depth += 1.0;
                        j_depth = 44;

                    }        /* -1 < f < 1        */

                } else {
                    j_depth = (int) (xdepth + 5.0F) / 10;
                    f_depth = xdepth / 10.0F - j_depth;
                    if (j_depth < 1) {
                        f_depth -= 1.0;
                        j_depth = 1;
                    } else if (j_depth > 19) {
                        f_depth += 1.0;
                        j_depth = 19;
                    }
                    /* -1 < f < 1       */
                }
            }
            // For rows j_depth-1..j_depth+1, fits a parabola through the three neighbouring
            // columns: y0 + (y+ − y-)·f/2 + (y- − 2y0 + y+)·f²/2. This gives y0 at f=0, y+ at f=1
            // and y- at f=-1.
            for (int i = 0; i < 3; ++i) {
                ttpt[i] = PICKUP(p_t, (i - 1 + j_depth), (i_pdel - 1)) -
                        2 * PICKUP(p_t, (i - 1 + j_depth), (i_pdel)) +
                        PICKUP(p_t, (i - 1 + j_depth), (i_pdel + 1));
                ttpt[i] = ttpt[i] * f_pdel * f_pdel / 2.0F;
                ttpt[i] += (PICKUP(p_t, (i - 1 + j_depth), (i_pdel + 1)) -
                        PICKUP(p_t, (i - 1 + j_depth), (i_pdel - 1))) * f_pdel / 2.0F;
                ttpt[i] += PICKUP(p_t, (i - 1 + j_depth), (i_pdel));
                ttst[i] = PICKUP(s_t, (i - 1 + j_depth), (i_pdel - 1)) -
                        2 * PICKUP(s_t, (i - 1 + j_depth), (i_pdel)) +
                        PICKUP(s_t, (i - 1 + j_depth), (i_pdel + 1));
                ttst[i] = ttst[i] * f_pdel * f_pdel / 2.0F;
                ttst[i] += (PICKUP(s_t, (i - 1 + j_depth), (i_pdel + 1)) -
                        PICKUP(s_t, (i - 1 + j_depth), (i_pdel - 1))) * f_pdel / 2.0F;
                ttst[i] += PICKUP(s_t, (i - 1 + j_depth), (i_pdel));
            }
            // The same three-point formula, applied along depth over the three row values, gives
            // the final P time; S uses identical weights.
            p_time = ttpt[0] - 2 * ttpt[1] + ttpt[2];
            p_time = p_time * f_depth * f_depth / 2.0F;
            p_time += (ttpt[2] - ttpt[0]) * f_depth / 2.0F;
            p_time += ttpt[1];
            s_time = ttst[0] - 2 * ttst[1] + ttst[2];
            s_time = s_time * f_depth * f_depth / 2.0F;
            s_time += (ttst[2] - ttst[0]) * f_depth / 2.0F;
            s_time += ttst[1];
            return (0);
        }
    }

    /* Reads the little-endian float at (depth row, distance column) of the table */
    private float PICKUP(byte b[], int depthRow, int distanceColumn) {
        byte[] w = new byte[4];
        w[0] = b[(depthRow * DIS_DIM + distanceColumn) * 4 + 3];
        w[1] = b[(depthRow * DIS_DIM + distanceColumn) * 4 + 2];
        w[2] = b[(depthRow * DIS_DIM + distanceColumn) * 4 + 1];
        w[3] = b[(depthRow * DIS_DIM + distanceColumn) * 4 + 0];
        return (ByteBuffer.wrap(w).getFloat());
    }
}

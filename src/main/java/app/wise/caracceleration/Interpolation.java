/*
 * Evaluates the Lagrange interpolating polynomial at x. The points are the map's values, each a
 * double[] holding {x, y}; the keys are ignored. Points whose x or y is zero are left out. Each
 * point adds one basis term, so iteration order does not change the sum.
 */
package app.wise.caracceleration;

import java.util.Map;

public class Interpolation {

    public double getInterpolatedResult(int x, Map<String, Object> setOfPairs){
        // One slot per map entry, holding that point's numerator product, denominator product and
        // basis value.
        double[] n = new double[setOfPairs.size()];
        double[] l = new double[setOfPairs.size()];
        double[] d = new double[setOfPairs.size()];
        double result=0;
        int currI_n_l_d = 0;//curr i index for n, l and d arrays
        //foreach item
        for(Map.Entry<String,Object> i : setOfPairs.entrySet()){
            double[] coordI = (double[])i.getValue();
            double x_i=coordI[0];
            double y_i=coordI[1];
            //init n, l, d arrays
            if (n[currI_n_l_d]==0){n[currI_n_l_d]=1;}
            if (d[currI_n_l_d]==0){d[currI_n_l_d]=1;}
            if (l[currI_n_l_d]==0){l[currI_n_l_d]=1;}
            // not including null coordinates
            if (x_i!=0 && y_i!=0){
                //foreach j!=i
                for(Map.Entry<String,Object> j : setOfPairs.entrySet()){
                    double[] coordJ = (double[])j.getValue();
                    double x_j=coordJ[0];
                    double y_j=coordJ[1];
                    // not including null coordinates
                    if (x_j!=0 && y_j!=0){
                        // Skipping equal x leaves out the point itself, and any other point with
                        // the same x, so the denominator gets no zero factor.
                        if (x_j!=x_i){
                            //do all math actions
                            n[currI_n_l_d]=n[currI_n_l_d]*(x-x_j);
                            d[currI_n_l_d]=d[currI_n_l_d]*(x_i-x_j);
                        }
                    }
                }
                // With points (1,2) and (2,4) and x=3, the first point gives n=1 and d=-1, so l=-1
                // and it adds -2. The second gives n=2 and d=1, so it adds 8. The result is 6.
                l[currI_n_l_d]=n[currI_n_l_d]/d[currI_n_l_d];
                result+=l[currI_n_l_d]*y_i;
            }
            currI_n_l_d++;
        }
        // An empty map, or one where every point is skipped, returns 0.
        return result;
    }

}

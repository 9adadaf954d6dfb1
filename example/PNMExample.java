import java.awt.Image;
import lorretor.lib.pnm.PNMFilter;

/**
 * Exemple : convertit une image PNM (PBM, PGM ou PPM) en fichier PPM brut (P6).
 * Usage : java -cp target/classes example/PNMExample.java entree.pnm sortie.ppm
 */
public class PNMExample{

  public static void main(String[] args) throws Exception{
    Image image=PNMFilter.getImage(args[0]);
    PNMFilter.saveImage(image,args[1]);
  }
}

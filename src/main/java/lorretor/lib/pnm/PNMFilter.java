package lorretor.lib.pnm;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.net.URL;

/**
 * Cette classe contient les methodes permettant le chargement d'une
 * image au format PNM et l'enregistrement d'une image au format PPM.
 * @see PNMDecodec
 * @see PNMCodec
 */
public class PNMFilter extends Component{

  /**
   * variable permettant d'afficher des messages de debogage
   */
  private static boolean DEBUG=false;

  /**
   * Cette methode recupere une image encodee au format PNM (et accessible
   * par l'URL <i>file:/nom</i>) et renvoie l'objet image correspondant
   * @param file le nom de l'image a recuperer
   * @return l'image decodee et affichable
   * @exception Exception lancee si une erreur survient
   */
  public static Image getImage(String file) throws Exception{
    return PNMFilter.getImage(new File(file));
  }

  /**
   * Cette methode recupere une image encodee au format PNM (et accessible
   * par l'URL <i>file:/nom</i>) et renvoie l'objet image correspondant
   * @param file le nom du fichier contenant l'image a recuperer
   * @return l'image decodee et affichable
   * @exception Exception lancee si une erreur survient
   */
  public static Image getImage(File file) throws Exception{
    return PNMFilter.getImage(file.toURI().toURL());
  }

  /**
   * Cette methode recupere une image encodee au format PNM
   * @param url l'adresse de l'image a recuperer
   * @return l'image decodee et affichable
   * @exception Exception lancee si une erreur survient
   */
  public static Image getImage(URL url) throws Exception{
    if(DEBUG)System.out.println("url: "+url.toString());
    return new PNMDecodec().getImage(url);
  }

  /**
   * Cette methode enregistre une image <i>image</i> dans le fichier et
   * concerne par le nom <code>name</code>, en utilisant le format PNM.
   * @param image l'image a enregistrer
   * @param name le nom du fichier sur lequel elle sera penregistree
   * @exception Exception lancee si une erreur survient
   */
  public static void saveImage(Image image,String name) throws Exception{
    PNMFilter.saveImage(image,new File(name));
  }

  /**
   * Cette methode enregistre une image <i>image</i> dans le fichier et
   * concerne par le nom <code>name</code>, en utilisant le format PNM.
   * @param image l'image a enregistrer
   * @param name le nom du fichier a creer
   * @exception Exception lancee si une erreur survient
   */
  public static void saveImage(Image image,File name) throws Exception{
   if(DEBUG)System.out.println("sauvegarde file: "+name.getAbsolutePath());
    //on demarre le traitement d'enregistrement
    new PNMCodec().saveImage(image,name);
  }
}

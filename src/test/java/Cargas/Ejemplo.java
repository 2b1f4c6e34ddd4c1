package Cargas;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Example caller: loads the merchants of a file of "key,description" lines into a group and prints
 * what CargaMasivaComercios returns. Arguments: group, user, file.
 */
public class Ejemplo
{
		public static void main(String[] args) throws Exception
		{
			BufferedReader br=new BufferedReader(new FileReader(args[2]));
			System.out.println(new Masivas().CargaMasivaComercios(args[0],args[1],br));
			br.close();
		}
}

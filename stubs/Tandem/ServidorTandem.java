package Tandem;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Stand-in for the remote Tandem server, which can't be had here; not the real server. It serves
 * one connection after another and keeps in memory the items of each program group (PGrp): each
 * request read with readUTF is applied for real, Add puts its Item into the group and Del takes it
 * out, and is answered with one writeUTF of a MESSAGE element whose second attribute by name,
 * Resp_cde, is "00" when applied, "05" when Add finds the item present, "14" when Del does
 * not find it and "12" for any other Proc_cde. Run alone with: java stubs/Tandem/ServidorTandem.java <port>
 */
public class ServidorTandem extends Thread
{
		private final ServerSocket servidor;
		private final Map<String,Set<String>> grupos = new HashMap<String,Set<String>>();
		
		public ServidorTandem(ServerSocket servidor)
		{
			this.servidor=servidor;
		}
		
		public static void main(String[] args) throws Exception
		{
			new ServidorTandem(new ServerSocket(Integer.parseInt(args[0]))).run();
		}
		
		// Atiende conexiones hasta que se cierra el ServerSocket
		public void run()
		{
			while(!servidor.isClosed())
			{
				try(Socket cliente=servidor.accept())
				{
					DataInputStream delCliente=new DataInputStream(cliente.getInputStream());
					DataOutputStream alCliente=new DataOutputStream(cliente.getOutputStream());
					
					while(true)
						alCliente.writeUTF(responder(delCliente.readUTF()));
				}
				catch(Exception e)
				{
					// EOFException when the client closes, SocketException when the server does
					System.out.println("ServidorTandem: conexion terminada:"+e);
				}
			}
		}
		
		private String responder(String trama) throws Exception
		{
			Document document=DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(trama)));
			String proceso=((Element)document.getElementsByTagName("Message").item(0)).getAttribute("Proc_cde");
			String grupo=((Element)document.getElementsByTagName("PGrp").item(0)).getAttribute("Val");
			String item=((Element)document.getElementsByTagName("Item").item(0)).getAttribute("Val");
			
			if(!grupos.containsKey(grupo))
				grupos.put(grupo,new HashSet<String>());
			
			String codigo="12";
			if(proceso.equals("Add"))
				codigo=grupos.get(grupo).add(item)?"00":"05";
			if(proceso.equals("Del"))
				codigo=grupos.get(grupo).remove(item)?"00":"14";
			
			return "<MESSAGE Proc_cde=\""+proceso+"\" Resp_cde=\""+codigo+"\" type=\"Rsp\"/>";
		}
}

/*
 * Loads and removes comercio, giro and tarjeta records of a group in bulk, keeping the database
 * tables and, for comercios and giros, a remote server in step. For comercios and giros, each bulk
 * method first builds one XML request template with a placeholder item. It then opens a socket
 * using the host, port and timeout read from Tandem/config.properties. For each input line or
 * table row it sends the filled template with writeUTF, reads one reply with readUTF and parses
 * it, and writes the table row and a log row only when the reply value is "00". The tarjeta
 * methods skip the socket and check the database alone, while every bulk method opens its own JNDI
 * connection and sends all SQL through the two parameter-binding helpers near the end. Each bulk
 * method starts its result at "00" and replaces or extends it as records fail.
 */
package Cargas;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Holds no fields, so each call works only with its arguments, the config file and the resources
 * it opens itself, and separate calls share nothing through this object.
 */
public class Masivas 
{
	
		/**
		 * Reads br line by line in the form key,description. The text before the first comma goes
		 * into the remote request, and both parts go into tbl_mul_comercios and
		 * tbl_mul_logcomercios. Returns "00" when every reply was "00". Otherwise it returns one
		 * of three things: the message for the last rejected line, the key of the line in hand
		 * when an error stopped the loop, or the exception message when setup fails.
		 */
		public String CargaMasivaComercios(String grupo,String user,BufferedReader br) throws IOException, Exception
		{
			// regla is built here, before the try, so a config or XML failure while building it
			// reaches the caller as an exception instead of as returned text.
			String sql="", tmp="", regla=ReglaCargaMasivaComercio(grupo,user),trama="", tandem="00",recibe=""; 
			int posicion=0;
			// Date and time are taken once, so every log row of this batch carries the same stamp
			// however long the batch runs.
			String fecha=ObtenerFecha();
			String tiempo=ObtenerHora();
			
			try
			{	
				Socket socket = new Socket();
									
				InetAddress addr = InetAddress.getByName(ObtenerHost());
				SocketAddress sockaddr = new InetSocketAddress(addr,Integer.parseInt(ObtenerPuerto())); 
				// The configured timeout bounds the connect in milliseconds; a missing or
				// non-numeric port or timeout property makes parseInt throw before any connection
				// exists.
				socket.connect(sockaddr,Integer.parseInt(ObtenerTimeOut()));
							
				DataInputStream delServidor= new DataInputStream(socket.getInputStream()); 
				DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());				
				
				InitialContext ctx = new InitialContext();
			    // Each call looks up the data source and takes its own connection, which is
			    // reached later only through stmt.getConnection() inside the helpers.
			    DataSource ds = (DataSource) ctx.lookup("jdbc/MUL");
			    
			    Connection conn = ds.getConnection();
			    // stmt never runs SQL itself; it only carries the connection to
			    // ejecutarActualizacion and ejecutarConsulta.
			    Statement stmt = conn.createStatement();    
				
			    DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
			    // las respuestas del servidor no deben traer DOCTYPE ni entidades externas
			    factory1.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        // One builder is reused for every reply of the batch and never leaves this call.
		        DocumentBuilder builder = factory1.newDocumentBuilder();
		        Document document=null;        	    
				
				try
				{
						
					// The same timeout applies to each readUTF, so a silent server raises
					// SocketTimeoutException after that many milliseconds, which lands in the
					// catch below; a value of zero would wait forever.
					socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut()));
					
					// The loop ends at end of input; an empty reader sends nothing and the method
					// returns "00".
					while((tmp=br.readLine())!=null)
				    {

							// Splits at the first comma only, so "C001,AB, CD" gives key "C001"
							// and description "AB, CD". A line without a comma gives -1, and
							// substring throws. The catch then throws again on the same substring,
							// so the outer catch returns that exception's message.
							posicion=tmp.indexOf(",");
							// ReglaCargaMasivaComercio puts COMXXX in the Item element's Val
							// attribute, and replace puts this line's key in its place.
							trama = regla.replace("COMXXX", tmp.substring(0,posicion));
							
							System.out.println("Multiva:Enviar Regla masiva tandem:"+trama);
							
							// writeUTF sends a two-byte length prefix followed by modified UTF-8,
							// so the server must read that framing; a request above 65535 encoded
							// bytes throws UTFDataFormatException.
							alServidor.writeUTF(trama);
							
							// Blocks for exactly one length-prefixed reply per request, which
							// keeps requests and replies paired in order.
							recibe=delServidor.readUTF();
							
							System.out.println("Multiva:Respuesta Regla masiva tandem:"+recibe);
							
							// A declaration stating UTF-8 is put ahead of the reply text, so the
							// reply must not carry its own, since a declaration may only appear at
							// the very start.
							recibe="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+recibe;
					    		
					        document = builder.parse(new InputSource(new StringReader(recibe)));
					    	// Tag names are case-sensitive, so the reply must contain an element
					    	// named MESSAGE in upper case; otherwise item(0) is null and the
					    	// resulting NullPointerException ends the loop. The value checked is
					    	// whatever attribute sits at index 1 of that element's attribute map.
					    	NodeList nlist2 = document.getElementsByTagName("MESSAGE");
					    	recibe=(nlist2.item(0)).getAttributes().item(1).getNodeValue();
					    				    					        		            
					    	// Only "00" writes to the database. Any other value replaces tandem,
					    	// so after several rejections only the last code is reported, and
					    	// later successful lines do not reset it.
					    	if(recibe.equals("00"))
					   		{
				    				  // Binds grupo, key and description in order; for example
				    				  // line "C001,AB" with grupo "G1" inserts (G1, C001, AB).
				    				  sql="insert into tbl_mul_comercios values(?,?,?)";
									ejecutarActualizacion(stmt,sql,grupo,tmp.substring(0,posicion),tmp.substring(posicion+1,tmp.length()));
										
									// Six bound values surround the literal 'Alta' in the fourth
									// column: grupo, key, description, user, fecha and tiempo.
									sql="insert into tbl_mul_logcomercios values(?,?,?,'Alta',?,?,?)";
									ejecutarActualizacion(stmt,sql,grupo,tmp.substring(0,posicion),tmp.substring(posicion+1,tmp.length()),user,fecha,tiempo);
					   		}
					    	else
					    		tandem=" No se cargaron todos los comercios, Error con Servidor Tandem:"+recibe;					    	
				    }		            	    
		            				
					// On the normal path, stmt and conn are closed and nulled here, which leaves
					// the finally block nothing to do; the two streams are closed before the
					// socket.
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
					
					alServidor.close();
					delServidor.close();
					
					socket.close();					
						
				}
				catch(Exception e)
				{
					// Cleanup is repeated here because the finally block handles only stmt and
					// conn, not the socket. If a close here throws, tandem is never set and the
					// outer catch returns that exception's message instead.
					System.out.println("Multiva:Masivas: Error Carga Masiva Comercios:"+e.getMessage());
					
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
					
					alServidor.close();
					delServidor.close();
				
					socket.close();
					
					// Reports the key of the line that failed; lines handled before it have
					// already had their inserts executed.
					tandem=tmp.substring(0,posicion);
				}
				finally
				{
					// Both paths above null stmt and conn after closing them, so this only acts
					// when a close threw before the null was assigned; a second SQLException here
					// goes on to the outer catch.
					if( stmt != null ) 
			        {
			            try 
			            {
			            	stmt.close() ;
				     	  	stmt = null ;
			            }
			            catch (SQLException e)
			            {
			            	throw e ;
			            }
			    
			        }
					if( conn != null )
					{
			              try 
			              {
			            	  conn.close() ;
			            	  conn = null ;
			              }
			              catch (SQLException e) 
			              {
			            	  throw e ;
			              }
					}
				}
			}				
			catch(Exception ex)
			{
				// Catches failures of connecting, the JNDI lookup, parser setup and anything
				// thrown out of the inner blocks, and turns them into the returned text;
				// getMessage can be null for exceptions without a message.
				System.out.println("Multiva:Masivas: Error Carga Masiva Todos Comercios:"+ex.toString());
				
				tandem=ex.getMessage();
			}
			
			return tandem;
		}
		
		/**
		 * Removes the comercio keys listed in tabla. For each row, column 1 is the key sent to the
		 * server and deleted from tbl_mul_comercios for grupo, and column 2 is copied into the
		 * 'Baja' log row. The socket, parsing and result rules are the same as in
		 * CargaMasivaComercios, except that an error mid-loop returns the key of the row in hand.
		 */
		public String EliminaTodosComercios(String grupo,String user,String[][] tabla) throws IOException, Exception 
		{
			String sql="", tmp="", regla=GeneraReglaEliminarComercio(grupo,user),trama="", tandem="00",recibe=""; 
			String fecha=ObtenerFecha();
			String tiempo=ObtenerHora();
			
			try
			{
		    	Socket socket = new Socket();
									
				InetAddress addr = InetAddress.getByName(ObtenerHost());
				SocketAddress sockaddr = new InetSocketAddress(addr,Integer.parseInt(ObtenerPuerto())); 
				socket.connect(sockaddr,Integer.parseInt(ObtenerTimeOut()));
							
				DataInputStream delServidor= new DataInputStream(socket.getInputStream()); 
				DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());				
				
				InitialContext ctx = new InitialContext();
			    DataSource ds = (DataSource) ctx.lookup("jdbc/MUL");
			    
			    Connection conn = ds.getConnection();
			    Statement stmt = conn.createStatement();    
								
				DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
				// las respuestas del servidor no deben traer DOCTYPE ni entidades externas
				factory1.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        DocumentBuilder builder = factory1.newDocumentBuilder(); 
		        Document document=null;        	    
				
				
				try
				{
						
					socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut()));
					
					// Rows are processed until one whose column 0 is null; column 0 is only
					// tested, never used. Without such a row the index runs past the array, the
					// ArrayIndexOutOfBoundsException is caught below, and the method returns the
					// last key handled; for a zero-length tabla it returns the empty string.
					for(int b=0;tabla[b][0]!=null;b++)
					{

						tmp=tabla[b][1];
							
						// The template from GeneraReglaEliminarComercio holds COMXXX in its Item
						// value, which is the only part that changes per row.
						trama =regla.replace("COMXXX", tmp);
						
						System.out.println("Multiva:Enviar Regla masiva tandem:"+trama);
						
						alServidor.writeUTF(trama);
						
						recibe=delServidor.readUTF();
								
						System.out.println("Multiva:Respuesta Regla masiva tandem:"+recibe);
						
						recibe="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+recibe;
				    		
				        document = builder.parse(new InputSource(new StringReader(recibe)));
				    	NodeList nlist2 = document.getElementsByTagName("MESSAGE");
				    	recibe=(nlist2.item(0)).getAttributes().item(1).getNodeValue();
				    				    					        		            
				    	if(recibe.equals("00"))
				   		{
				    		// The delete is scoped to grupo. A key held only by another group
				    		// deletes nothing, yet its log row below is still inserted.
				    		sql="delete from tbl_mul_comercios where des_grupo=? and num_afiliacion=?";
							ejecutarActualizacion(stmt,sql,grupo,tmp);
							
				    		sql="insert into tbl_mul_logcomercios  values(?,?,?,'Baja',?,?,?)";
							ejecutarActualizacion(stmt,sql,grupo,tmp,tabla[b][2],user,fecha,tiempo);
				   		}
				    	else
				    		tandem=" No se eliminaron todos los comercios, Error con Servidor Tandem:"+recibe;				    	
				    }		            	    
		            				
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
					
					alServidor.close();
					delServidor.close();
					
					socket.close();
					
				}
				catch(Exception e)
				{
					System.out.println("Multiva:Masivas: Error eliminar Comercios:"+e.getLocalizedMessage());
					
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
					
					alServidor.close();
					delServidor.close();
				
					socket.close();
					
					// tmp still holds the key of the row being handled, or of the last row when
					// the loop ran past the end of tabla.
					tandem=tmp;
				}
				finally
				{
					if( stmt != null ) 
			        {
			            try 
			            {
			            	stmt.close() ;
				     	  	stmt = null ;
			            }
			            catch (SQLException e)
			            {
			            	throw e ;
			            }
			    
			        }
					if( conn != null )
					{
			              try 
			              {
			            	  conn.close() ;
			            	  conn = null ;
			              }
			              catch (SQLException e) 
			              {
			            	  throw e ;
			              }
					}
				}
			}				
			catch(Exception ex)
			{
				System.out.println("Multiva:Masivas: Error eliminar Todos los Comercios:"+ex.toString());
				
				tandem=ex.getMessage();
			}
			
			return tandem;
		}
		
		/**
		 * Builds the add request as a string. A Heading root holds one Message (type Rqst,
		 * Proc_cde Add, current date and time, Seq_Num 0001), whose children are User, FIID, App,
		 * PGrp and the Item placeholder COMXXX. Failures are logged and rethrown, so the null set
		 * in the catch never reaches a caller.
		 */
		private String ReglaCargaMasivaComercio(String grupo,String user) throws Exception
		{
			String xmlString2 = "";
			String fiid="";
			
			try
			{
				fiid= ObtenerFIID();
				
		    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();     
		    	DocumentBuilder docBuilder = factory.newDocumentBuilder();
		    	       
		    	// root elements				
				Document doc = docBuilder.newDocument();
				
				Element heading = doc.createElement("Heading");
				
				Element message = doc.createElement("Message");
				message.setAttribute("type", "Rqst");
				message.setAttribute("Proc_cde", "Add");
				message.setAttribute("Date", ObtenerFechaXML());
				message.setAttribute("Time", ObtenerHoraXML());
				// The sequence number is the same for every request of a batch, because the
				// template is built once and reused per line.
				message.setAttribute("Seq_Num", "0001");
				
				Element userElement  = doc.createElement("User");
				userElement.setAttribute("Id", "1");
				userElement.setAttribute("Term", user);
				
				message.appendChild(userElement);
				
				Element fiidElement  = doc.createElement("FIID");
				fiidElement.setAttribute("Val", fiid);
				
				message.appendChild(fiidElement);
				
				Element app  = doc.createElement("App");
				app.setAttribute("Val", "PGRP");
				
				message.appendChild(app);
				
				Element pgrp  = doc.createElement("PGrp");
				// The group value joins fiid and grupo with _HDCO_; for example fiid "ABC" and
				// grupo "G1" give "ABC_HDCO_G1".
				pgrp.setAttribute("Val",fiid+"_HDCO_"+grupo);
				
				message.appendChild(pgrp);
				
				Element item  = doc.createElement("Item");
				item.setAttribute("Val", "COMXXX");
				
				message.appendChild(item);
				
				heading.appendChild(message);
				doc.appendChild(heading);
		        
				TransformerFactory transfac = TransformerFactory.newInstance();
	            Transformer trans = transfac.newTransformer();
	            
	            StringWriter sw = new StringWriter();
	            StreamResult result = new StreamResult(sw);
	            DOMSource source = new DOMSource(doc);

	            // The identity transformer's default output puts an XML declaration ahead of the
	            // Heading element in the sent text.
	            trans.transform(source, result);
	            xmlString2 = sw.toString();
			}
			catch(Exception e)
			{
				xmlString2=null;
				System.out.println("Multiva:Masivas: ReglaCargaMasivaComercio:"+e.getLocalizedMessage());
				
				throw e;
			}
			
			return xmlString2;
		}
		
		/**
		 * Builds the same request as ReglaCargaMasivaComercio but with Proc_cde Del and an
		 * upper-cased FIID value; EliminaTodosComercios builds it once per call.
		 */
		private String GeneraReglaEliminarComercio(String grupo,String user) throws Exception
		{
			String xmlString2="";
			String fiid="";
			
			try
			{
				fiid= ObtenerFIID();
				
		    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();     
		    	DocumentBuilder docBuilder = factory.newDocumentBuilder();
		    	       
		    	// root elements				
				Document doc = docBuilder.newDocument();
				
				Element heading = doc.createElement("Heading");
				
				Element message = doc.createElement("Message");
				message.setAttribute("type", "Rqst");
				message.setAttribute("Proc_cde", "Del");
				message.setAttribute("Date", ObtenerFechaXML());
				message.setAttribute("Time", ObtenerHoraXML());
				message.setAttribute("Seq_Num", "0001");
				
				Element userElement  = doc.createElement("User");
				userElement.setAttribute("Id", "1");
				userElement.setAttribute("Term", user);
				
				message.appendChild(userElement);
				
				Element fiidElement  = doc.createElement("FIID");
				// Only this attribute is upper-cased; PGrp below still uses fiid as read, so fiid
				// "abc" gives FIID "ABC" but PGrp "abc_HDCO_G1".
				fiidElement.setAttribute("Val", fiid.toUpperCase());
				
				message.appendChild(fiidElement);
				
				Element app  = doc.createElement("App");
				app.setAttribute("Val", "PGRP");
				
				message.appendChild(app);
				
				Element pgrp  = doc.createElement("PGrp");
				pgrp.setAttribute("Val",fiid+"_HDCO_"+grupo);
				
				message.appendChild(pgrp);
				
				Element item  = doc.createElement("Item");
				item.setAttribute("Val", "COMXXX");
				
				message.appendChild(item);
				
				heading.appendChild(message);
				doc.appendChild(heading);
		        
				TransformerFactory transfac = TransformerFactory.newInstance();
	            Transformer trans = transfac.newTransformer();
	            
	            StringWriter sw = new StringWriter();
	            StreamResult result = new StreamResult(sw);
	            DOMSource source = new DOMSource(doc);

	            trans.transform(source, result);
	            xmlString2 = sw.toString();
			}
			catch(Exception e)
			{
				xmlString2=null;
				System.out.println("Multiva:Masivas: GeneraReglaEliminarComercio:"+e.getLocalizedMessage());
				
				throw e;
			}
			
			return xmlString2;
		}
		
		
		
		/**
		 * Uses the same line format and request cycle as CargaMasivaComercios, but for
		 * tbl_mul_giros, with GIRXXX as placeholder and a length check on the key. Errors in the
		 * loop are logged and rethrown to the caller, not returned as text.
		 */
		public String CargaMasivaGiros(String grupo,String user,BufferedReader br) throws IOException, Exception
		{
			String sql="", tmp="",regla=ReglaCargaMasivaGiro(grupo,user), trama="",tandem="00", recibe=""; 
			int posicion=0;
			String fecha=ObtenerFecha();
			String tiempo=ObtenerHora();
			
			String giro="";
			
			try
			{
				Socket socket = new Socket();
									
				InetAddress addr = InetAddress.getByName(ObtenerHost());
				SocketAddress sockaddr = new InetSocketAddress(addr,Integer.parseInt(ObtenerPuerto())); 
				socket.connect(sockaddr,Integer.parseInt(ObtenerTimeOut()));
							
				DataInputStream delServidor= new DataInputStream(socket.getInputStream()); 
				DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());				
				
				InitialContext ctx = new InitialContext();
			    DataSource ds = (DataSource) ctx.lookup("jdbc/MUL");
			    
			    Connection conn = ds.getConnection();
			    Statement stmt = conn.createStatement();    
				
			    DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
			    // las respuestas del servidor no deben traer DOCTYPE ni entidades externas
			    factory1.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        DocumentBuilder builder = factory1.newDocumentBuilder();
		        Document document=null;   	    		
							
				try
				{
						
					socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut()));
					
					while((tmp=br.readLine())!=null)
				    {
							posicion=tmp.indexOf(",");
							
							giro=tmp.substring(0,posicion);
							
							// Only keys of exactly four characters are sent; any other length
							// appends a note and touches neither server nor database. For example,
							// "12,abc" alone yields "00    giro no valida:12".
							if(giro.length()==4)
							{						
								trama = regla.replace("GIRXXX", tmp.substring(0,posicion));
								
								System.out.println("Multiva:Enviar Regla masiva tandem:"+trama);
								
								alServidor.writeUTF(trama);
								
								recibe=delServidor.readUTF();
								
								System.out.println("Multiva:Respuesta Regla masiva tandem:"+recibe);
								
								recibe="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+recibe;
						    		
						        document = builder.parse(new InputSource(new StringReader(recibe)));
						    	NodeList nlist2 = document.getElementsByTagName("MESSAGE");
						    	recibe=(nlist2.item(0)).getAttributes().item(1).getNodeValue();
						    				    					        		            
						    	if(recibe.equals("00"))
						   		{
					    			sql="insert into tbl_mul_giros values(?,?,?)";
									ejecutarActualizacion(stmt,sql,grupo,tmp.substring(0,posicion),tmp.substring(posicion+1,tmp.length()));
							
											
					    			sql="insert into tbl_mul_loggiros values(?,?,?,'Alta',?,?,?)";
									ejecutarActualizacion(stmt,sql,grupo,tmp.substring(0,posicion),tmp.substring(posicion+1,tmp.length()),user,fecha,tiempo);
						   		}
						    	else
						    		tandem=" No se cargaron todos los giros, Error con Servidor Tandem:"+recibe;
							}
							else
							{
								tandem=tandem+"    giro no valida:"+giro;
							}					        		    	
				    									        					        
				    }
		            	    
		            			
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
					alServidor.close();
					delServidor.close();
					socket.close();
					
				}
				catch(Exception e)
				{
					System.out.println("Multiva:Masivas: Error Carga Masiva Giros:"+e.getMessage());
					
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
					alServidor.close();
					delServidor.close();
					socket.close();
					
					// Rethrown after cleanup; the finally runs, and the outer catch logs the
					// exception again and rethrows it, so the caller gets no partial result.
					throw e;
				}
				finally
				{
					if( stmt != null ) 
			        {
			            try 
			            {
			            	stmt.close() ;
				     	  	stmt = null ;
			            }
			            catch (SQLException e)
			            {
			            	throw e ;
			            }
			    
			        }
					if( conn != null )
					{
			              try 
			              {
			            	  conn.close() ;
			            	  conn = null ;
			              }
			              catch (SQLException e) 
			              {
			            	  throw e ;
			              }
					}
				}				
			}			
			catch(Exception ex)
			{
				System.out.println("Multiva:Masivas: Error Carga Masiva Todos los Giros:"+ex.getMessage());
				
				throw ex;
			}
			
			return tandem;
		}
		
		/**
		 * Removes the giro keys in tabla using the same row layout and null-terminated loop as
		 * EliminaTodosComercios. It deletes from tbl_mul_giros and logs 'Baja' in
		 * tbl_mul_loggiros. Any exception, including running past the end of tabla, is rethrown
		 * instead of returned.
		 */
		public String EliminaTodosGiros(String grupo,String user,String tabla[][]) throws IOException, Exception
		{
			String sql="", tmp="",regla=GeneraReglaEliminarGiro(grupo,user), trama="",tandem="00", recibe=""; 
			String fecha=ObtenerFecha();
			String tiempo=ObtenerHora();
			
			try
			{
				Socket socket = new Socket();
									
				InetAddress addr = InetAddress.getByName(ObtenerHost());
				SocketAddress sockaddr = new InetSocketAddress(addr,Integer.parseInt(ObtenerPuerto())); 
				socket.connect(sockaddr,Integer.parseInt(ObtenerTimeOut()));
							
				DataInputStream delServidor= new DataInputStream(socket.getInputStream()); 
				DataOutputStream alServidor = new DataOutputStream(socket.getOutputStream());				
				
				InitialContext ctx = new InitialContext();
			    DataSource ds = (DataSource) ctx.lookup("jdbc/MUL");
			    
			    Connection conn = ds.getConnection();
			    Statement stmt = conn.createStatement();    
				
			    DocumentBuilderFactory factory1 = DocumentBuilderFactory.newInstance();
			    // las respuestas del servidor no deben traer DOCTYPE ni entidades externas
			    factory1.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		        DocumentBuilder builder = factory1.newDocumentBuilder();
		        Document document=null;  
						
				try
				{
						
					socket.setSoTimeout(Integer.parseInt(ObtenerTimeOut()));
					
					// Stops at the first row whose column 0 is null; without such a row the index
					// runs past the array and the exception reaches the caller.
					for(int b=0;tabla[b][0]!=null;b++)
					{
						tmp=tabla[b][1];
							
						// Unlike the load path, keys are not length-checked here, so whatever
						// column 1 holds is sent.
						trama = regla.replace("GIRXXX", tmp);
						
						System.out.println("Multiva:Enviar Regla masiva tandem:"+trama);
						
						alServidor.writeUTF(trama);
						
						recibe=delServidor.readUTF();
								
						System.out.println("Multiva:Respuesta Regla masiva tandem:"+recibe);
						
						recibe="<?xml version=\"1.0\" encoding=\"UTF-8\"?>"+recibe;
								    		
						document = builder.parse(new InputSource(new StringReader(recibe)));
						NodeList nlist2 = document.getElementsByTagName("MESSAGE");
						recibe=(nlist2.item(0)).getAttributes().item(1).getNodeValue();
								    				    					        		            
						if(recibe.equals("00"))
						{
				    		// Scoped to grupo and num_giro; the log row still follows when no row
				    		// matched.
				    		sql="delete from tbl_mul_giros where des_grupo=? and num_giro=?";
							ejecutarActualizacion(stmt,sql,grupo,tmp);
							
				    		sql="insert into tbl_mul_loggiros  values(?,?,?,'Baja',?,?,?)";
							ejecutarActualizacion(stmt,sql,grupo,tmp,tabla[b][2],user,fecha,tiempo);
						}
						else
							tandem=" No se eliminaron todos los giros, Error con Servidor Tandem:"+recibe;
					}
		            				
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
					alServidor.close();
					delServidor.close();
					socket.close();
						
				}
				catch(Exception e)
				{
					System.out.println("Multiva:Masivas: Error eliminar Giros:"+e.getLocalizedMessage());
					
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
					
					alServidor.close();
					delServidor.close();
				
					socket.close();
					
					throw e;
				}
				finally
				{
					if( stmt != null ) 
			        {
			            try 
			            {
			            	stmt.close() ;
				     	  	stmt = null ;
			            }
			            catch (SQLException e)
			            {
			            	throw e ;
			            }
			    
			        }
					if( conn != null )
					{
			              try 
			              {
			            	  conn.close() ;
			            	  conn = null ;
			              }
			              catch (SQLException e) 
			              {
			            	  throw e ;
			              }
					}
				}			
			}
			catch(Exception ex)
			{
				System.out.println("Multiva:Masivas: Error eliminar Todos los Giros:"+ex.getLocalizedMessage());
				
				throw ex;
			}
			
			return tandem;
		}
		
		/**
		 * Builds the giro add template like ReglaCargaMasivaComercio, except that PGrp joins fiid
		 * and grupo with _HDGI_ and the Item placeholder is GIRXXX, which CargaMasivaGiros fills
		 * per line.
		 */
		private String ReglaCargaMasivaGiro(String grupo,String user) throws Exception
		{
			String xmlString2 = "";
			String fiid="";
			
			try
			{
				fiid= ObtenerFIID();
				
		    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();     
		    	DocumentBuilder docBuilder = factory.newDocumentBuilder();
		    	       
		    	// root elements				
				Document doc = docBuilder.newDocument();
				
				Element heading = doc.createElement("Heading");
				
				Element message = doc.createElement("Message");
				message.setAttribute("type", "Rqst");
				message.setAttribute("Proc_cde", "Add");
				message.setAttribute("Date", ObtenerFechaXML());
				message.setAttribute("Time", ObtenerHoraXML());
				message.setAttribute("Seq_Num", "0001");
				
				Element userElement  = doc.createElement("User");
				userElement.setAttribute("Id", "1");
				userElement.setAttribute("Term", user);
				
				message.appendChild(userElement);
				
				Element fiidElement  = doc.createElement("FIID");
				fiidElement.setAttribute("Val", fiid);
				
				message.appendChild(fiidElement);
				
				Element app  = doc.createElement("App");
				app.setAttribute("Val", "PGRP");
				
				message.appendChild(app);
				
				Element pgrp  = doc.createElement("PGrp");
				pgrp.setAttribute("Val",fiid+"_HDGI_"+grupo);
				
				message.appendChild(pgrp);
				
				Element item  = doc.createElement("Item");
				item.setAttribute("Val", "GIRXXX");
				
				message.appendChild(item);
				
				heading.appendChild(message);
				doc.appendChild(heading);
		        
				TransformerFactory transfac = TransformerFactory.newInstance();
	            Transformer trans = transfac.newTransformer();
	            
	            StringWriter sw = new StringWriter();
	            StreamResult result = new StreamResult(sw);
	            DOMSource source = new DOMSource(doc);

	            trans.transform(source, result);
	            xmlString2 = sw.toString();
			}
			catch(Exception e)
			{
				xmlString2=null;
				System.out.println("Multiva:Masivas: ReglaCargaMasivaGiro:"+e.getLocalizedMessage());
				
				throw e;
			}
			
			return xmlString2;
		}
		
		/**
		 * Builds the delete template for giros with Proc_cde Del, an upper-cased FIID, and a PGrp
		 * built from the unchanged fiid with _HDGI_; the placeholder GIRXXX is filled by
		 * EliminaTodosGiros.
		 */
		private String GeneraReglaEliminarGiro(String grupo,String user) throws Exception
		{
			String xmlString2="";
			String fiid="";
			
			try
			{
				fiid= ObtenerFIID();
				
		    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();     
		    	DocumentBuilder docBuilder = factory.newDocumentBuilder();
		    	       
		    	// root elements				
				Document doc = docBuilder.newDocument();
				
				Element heading = doc.createElement("Heading");
				
				Element message = doc.createElement("Message");
				message.setAttribute("type", "Rqst");
				message.setAttribute("Proc_cde", "Del");
				message.setAttribute("Date", ObtenerFechaXML());
				message.setAttribute("Time", ObtenerHoraXML());
				message.setAttribute("Seq_Num", "0001");
				
				Element userElement  = doc.createElement("User");
				userElement.setAttribute("Id", "1");
				userElement.setAttribute("Term", user);
				
				message.appendChild(userElement);
				
				Element fiidElement  = doc.createElement("FIID");
				fiidElement.setAttribute("Val", fiid.toUpperCase());
				
				message.appendChild(fiidElement);
				
				Element app  = doc.createElement("App");
				app.setAttribute("Val", "PGRP");
				
				message.appendChild(app);
				
				Element pgrp  = doc.createElement("PGrp");
				pgrp.setAttribute("Val",fiid+"_HDGI_"+grupo);
				
				message.appendChild(pgrp);
				
				Element item  = doc.createElement("Item");
				item.setAttribute("Val", "GIRXXX");
				
				message.appendChild(item);
				
				heading.appendChild(message);
				doc.appendChild(heading);
		        
				TransformerFactory transfac = TransformerFactory.newInstance();
	            Transformer trans = transfac.newTransformer();
	            
	            StringWriter sw = new StringWriter();
	            StreamResult result = new StreamResult(sw);
	            DOMSource source = new DOMSource(doc);

	            trans.transform(source, result);
	            xmlString2 = sw.toString();
			}
			catch(Exception e)
			{
				xmlString2=null;
				System.out.println("Multiva:Masivas: GeneraReglaEliminarGiro:"+e.getLocalizedMessage());
				
				throw e;
			}
			
			return xmlString2;
		}
		
		
		/**
		 * Loads tarjeta lines of the form number,description using only the database. Each number
		 * must be new, its first six characters must appear in tbl_mul_catbines, and it must be
		 * sixteen characters long. Numbers that fail a check are appended to the result and
		 * skipped, while an exception stops the batch and appends the number in hand.
		 */
		public String CargaMasivaTarjeta(String grupo,String user,BufferedReader br) throws IOException, Exception
		{
			String sql="", tmp="", tandem="00"; 
			int posicion=0;
			String fecha=ObtenerFecha();
			String tiempo=ObtenerHora();
			try
			{	
				InitialContext ctx = new InitialContext();
			    DataSource ds = (DataSource) ctx.lookup("jdbc/MUL");
			    
			    Connection conn = ds.getConnection();
			    Statement stmt = conn.createStatement();    
				
				ResultSet rs = null;

				try
				{
					
					while((tmp=br.readLine())!=null)
				    {
						
							// A line with no comma throws on this substring and again in the
							// catch, so that exception is rethrown to the caller instead of being
							// appended.
							posicion=tmp.indexOf(",");
							String tarjeta=tmp.substring(0,posicion);							
							
							// The lookup ignores grupo, so a number already held by any group
							// counts as present.
							rs = ejecutarConsulta(stmt,"select num_tarjeta from tbl_mul_tarjetas where num_tarjeta=?",tarjeta);
							
							if(rs.next())
							{
								// ejecutarConsulta leaves its statement open, so each result's
								// statement is closed through rs.getStatement(), which also closes
								// that result set.
								rs.getStatement().close();
								tandem=tandem+"    Tarjeta ya agregada:"+tarjeta;
								continue;
							}
							rs.getStatement().close();
								
						    // Compares the first six characters with the catalogue; a number
						    // shorter than six characters throws here and ends the batch through
						    // the catch below.
						    rs = ejecutarConsulta(stmt,"select num_bin from tbl_mul_catbines where num_bin=?",tarjeta.substring(0,6));
		            					            
				            if(rs.next())
				            {				            
				            	// The length check runs only after a prefix match. A wrong-length
				            	// number with a listed prefix gets the not-valid note, while any
				            	// number with an unlisted prefix gets the prefix note. Example:
				            	// "1234567890123456,X" with 123456 listed inserts (grupo,
				            	// 1234567890123456, X).
				            	if(tarjeta.length()==16)				            	
				            	{
				            		sql="insert into tbl_mul_tarjetas values(?,?,?)";
									ejecutarActualizacion(stmt,sql,grupo,tarjeta,tmp.substring(posicion+1,tmp.length()));
										
									sql="insert into tbl_mul_logtarjetas values(?,?,?,'Alta',?,?,?)";
									ejecutarActualizacion(stmt,sql,grupo,tarjeta,tmp.substring(posicion+1,tmp.length()),user,fecha,tiempo);
				            	}							
								else
								{
									tandem=tandem+"    Tarjeta no valida:"+tarjeta;
								}
				            }
				            else
				            {
				            		tandem=tandem+"    Tarjeta con Bin Incorrecto:"+tarjeta;
				            }
				            rs.getStatement().close();
				    }
		           
		            stmt.close();
		            stmt = null;
		            conn.close();
		            conn = null;
				}
				catch(Exception e)
				{
					System.out.println("Multiva:Masivas: Error Carga Masiva Tarjetas:"+e.toString());
					
					// Appends rather than replaces, so notes from earlier lines stay in the
					// returned text ahead of the failing number.
					tandem=tandem+" Tarjeta on error:"+tmp.substring(0,posicion);
					
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
				}
				finally
				{
					if( stmt != null ) 
			        {
			            try 
			            {
			            	stmt.close() ;
				     	  	stmt = null ;
			            }
			            catch (SQLException e)
			            {
			            	throw e ;
			            }
			    
			        }
					if( conn != null )
					{
			              try 
			              {
			            	  conn.close() ;
			            	  conn = null ;
			              }
			              catch (SQLException e) 
			              {
			            	  throw e ;
			              }
					}
				}
			}
			catch(Exception ex)
			{
				System.out.println("Multiva:Masivas: Error Carga Masiva Todas las Tarjetas:"+ex.toString());
				
				throw ex;
			}
			return tandem;
		}
		
		/**
		 * Removes the numbers in column 1 of tabla from tbl_mul_tarjetas for grupo and logs each
		 * with column 2 and 'Baja', with no server call and no existence check. The loop stops at
		 * the first row whose column 0 is null. Any exception, including running past the array
		 * end, ends the batch and returns the number of the last row reached instead of "00".
		 */
		public String EliminaTodosTarjetas(String grupo,String user,String[][] tabla) throws IOException, Exception 
		{	
			String sql="", tmp="", tandem="00"; 
			String fecha=ObtenerFecha();
			String tiempo=ObtenerHora();	
				
		    try
		    {
		    	InitialContext ctx = new InitialContext();
			    DataSource ds = (DataSource) ctx.lookup("jdbc/MUL");
			    
			    Connection conn = ds.getConnection();
			    Statement stmt = conn.createStatement();    				
				
				try
				{
						
					for(int b=0;tabla[b][0]!=null;b++)
					{
						// toString on a String gives the same string; a null in column 1 throws
						// here and ends the batch.
						tmp=tabla[b][1].toString();
							
						sql="delete from tbl_mul_tarjetas where des_grupo=? and num_tarjeta=?";
						ejecutarActualizacion(stmt,sql,grupo,tmp);
							
						sql="insert into tbl_mul_logtarjetas  values(?,?,?,'Baja',?,?,?)";
						ejecutarActualizacion(stmt,sql,grupo,tmp,tabla[b][2],user,fecha,tiempo);						
					}
		            
		            stmt.close();
		            stmt = null;
		            conn.close();
		            conn = null;
				}
				catch(Exception e)
				{
					System.out.println("Multiva:Masivas: Error eliminar Tarjetas:"+e.getLocalizedMessage());
					
					stmt.close();
					stmt = null;
					conn.close();
					conn = null;
					
					tandem=tmp;
				}
				finally
				{
					if( stmt != null ) 
			        {
			            try 
			            {
			            	stmt.close() ;
				     	  	stmt = null ;
			            }
			            catch (SQLException e)
			            {
			            	throw e ;
			            }
			    
			        }
					if( conn != null )
					{
			              try 
			              {
			            	  conn.close() ;
			            	  conn = null ;
			              }
			              catch (SQLException e) 
			              {
			            	  throw e ;
			              }
					}
				}				
		    }
			catch(Exception ex)
			{
				System.out.println("Multiva:Masivas: Error eliminar Todas las Tarjetas:"+ex.getLocalizedMessage());
				throw ex;
			}
			return tandem;
		}
		
		// Ejecuta una actualizacion con parametros enlazados sobre la conexion de stmt
		private int ejecutarActualizacion(Statement stmt,String sql,String... valores) throws SQLException
		{
			// Prepares on the connection behind stmt, so all helper calls in one batch run on that
			// single connection.
			PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
			try
			{
				// Values bind as strings, in order, to placeholders 1 to n; their count must match
				// the question marks in sql or the driver throws.
				for(int i=0;i<valores.length;i++)
					ps.setString(i+1,valores[i]);
				return ps.executeUpdate();
			}
			finally
			{
				// Closed even when executeUpdate throws, so no prepared statement outlives the
				// call.
				ps.close();
			}
		}
		
		// Ejecuta una consulta con parametros enlazados sobre la conexion de stmt
		private ResultSet ejecutarConsulta(Statement stmt,String sql,String... valores) throws SQLException
		{
			// Left open because closing the statement would close the returned ResultSet; callers
			// close it through rs.getStatement().
			PreparedStatement ps = stmt.getConnection().prepareStatement(sql);
			for(int i=0;i<valores.length;i++)
				ps.setString(i+1,valores[i]);
			return ps.executeQuery();
		}
		
		/**
		 * Six digits, two each for year, month and day, in the JVM's default time zone; each call
		 * builds its own formatter, so nothing is shared between threads.
		 */
		private String ObtenerFechaXML()
		{
			Date hoy = new Date();
			DateFormat formatterXML = new SimpleDateFormat("yyMMdd");
			String fechaXML = formatterXML.format(hoy);

			return fechaXML;
		}
		
		/**
		 * Six digits for hours, minutes and seconds on a 24-hour clock, in the default time zone.
		 */
		private String ObtenerHoraXML()
		{
			Date hoy = new Date();
			DateFormat formatterXML2 = new SimpleDateFormat("HHmmss");
			String horaXML = formatterXML2.format(hoy);

			return horaXML;
		}
		
		/**
		 * Reloads Tandem/config.properties from the classpath on every call. If the resource is
		 * absent, getResourceAsStream returns null and load throws, which is logged and rethrown;
		 * a missing fiid key returns null.
		 */
		private String ObtenerFIID() throws Exception
		{
			Properties properties = new Properties();
			String fiid="";
			
			try
			{
				InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("Tandem/config.properties");
				properties.load(inputStream);
				inputStream.close();
				fiid=properties.getProperty("fiid");
			}
			catch(Exception ex)
			{
				System.out.println("Multiva:Masivas: ObtenerFIID:"+ex.getLocalizedMessage());
				throw ex;
			}
			
			
			return fiid;
		}
		
		/**
		 * Loads the file the same way as ObtenerFIID and reads the port key; callers pass the
		 * result to Integer.parseInt, so it must be a decimal integer.
		 */
		private String ObtenerPuerto() throws Exception
		{
			Properties properties = new Properties();
			String valor="";
			
			try
			{
				InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("Tandem/config.properties");
				properties.load(inputStream);
				inputStream.close();
				valor=properties.getProperty("port");
			}
			catch(Exception ex)
			{
				System.out.println("Multiva:Masivas: ObtenerPuerto:"+ex.getLocalizedMessage());
				throw ex;
			}
			
			return valor;
		}
		
		/**
		 * InetAddress.getByName accepts either a host name or a literal address, so the host
		 * property may hold either.
		 */
		private String ObtenerHost() throws Exception
		{
			Properties properties = new Properties();
			String valor="";
			
			try
			{
				InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("Tandem/config.properties");
				properties.load(inputStream);
				inputStream.close();
				valor=properties.getProperty("host");
			}
			catch(Exception ex)
			{
				System.out.println("Multiva:Masivas: ObtenerHost:"+ex.getLocalizedMessage());
				throw ex;
			}
			
			return valor;
		}
		
		/**
		 * Callers use this value as both the connect timeout and the socket read timeout, in
		 * milliseconds.
		 */
		private String ObtenerTimeOut() throws Exception
		{
			Properties properties = new Properties();
			String valor="";
			
			try
			{
				InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("Tandem/config.properties");
				properties.load(inputStream);
				inputStream.close();
				valor=properties.getProperty("timeout");
			}
			catch(Exception ex)
			{
				System.out.println("Multiva:Masivas: ObtenerTimeOut:"+ex.getLocalizedMessage());
				throw ex;
			}
			
			return valor;
		}
		
		/**
		 * A four-digit year, month and day separated by slashes, used in the log rows.
		 */
		private String ObtenerFecha()
		{
			Date hoy = new Date();
			DateFormat formatterFEC = new SimpleDateFormat("yyyy/MM/dd");
			String fecha = formatterFEC.format(hoy);

			return fecha;
		}
		
		/**
		 * Time of day as hours, minutes and seconds separated by colons on a 24-hour clock, stored
		 * in log rows beside ObtenerFecha's value.
		 */
		private String ObtenerHora()
		{
			Date hoy = new Date();
			DateFormat formatterTIE = new SimpleDateFormat("HH:mm:ss");
			String tiempo = formatterTIE.format(hoy);

			return tiempo;
		}
			
}

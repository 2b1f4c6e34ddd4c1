/*
 * Drives Masivas' bulk load and delete jobs for cards, merchants and business lines, and checks
 * both the text they return and the rows they leave in the data source bound as jdbc/MUL. Each
 * test starts from an empty schema with one bin in the catalog and a fresh ServidorTandem, whose
 * per-group sets answer each Add or Del. The text input comes from a BufferedReader of
 * "key,description" lines, and the delete input from a String[][] built by tabla. Assertions read
 * the database back through contar, outside the connections Masivas uses.
 */
package Cargas;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import Tandem.ServidorTandem;

/**
 * The six jobs as their caller runs them, against H2 bound as jdbc/MUL and the Tandem stand-in on
 * the port of Tandem/config.properties; both start empty for each test.
 */
public class MasivasTest
{
		private Masivas masivas = new Masivas();
		private ServerSocket servidor;
		/**
		 * The 201 'x' characters come from a char array of NULs with each NUL replaced; the tests
		 * use this as a description that must make the database write fail.
		 */
		private String larga = new String(new char[201]).replace('\0','x');
		
		@Before
		public void iniciar() throws Exception
		{
			// H2 creates the tables again from esquema.sql on the next connection
			ejecutar("drop all objects");
			// With 411111 as the only catalogued bin, 4111110000000001 passes the bin check and
			// 5000000000000001 fails it.
			ejecutar("insert into tbl_mul_catbines values(?)","411111");
			
			Properties config=new Properties();
			config.load(getClass().getClassLoader().getResourceAsStream("Tandem/config.properties"));
			// Each test gets a new ServidorTandem, so its in-memory groups start empty, just like
			// the database.
			servidor=new ServerSocket(Integer.parseInt(config.getProperty("port")));
			new ServidorTandem(servidor).start();
		}
		
		@After
		public void detener() throws Exception
		{
			// Closing the socket makes the pending accept fail, which ends ServidorTandem's loop
			// and frees the port for the next test.
			servidor.close();
		}
		
		@Test
		public void cargaTarjetas() throws Exception
		{
			assertEquals("00",masivas.CargaMasivaTarjeta("G1","usuario",lineas("4111110000000001,Uno\n4111110000000002,Dos")));
			assertEquals(2,contar("select count(*) from tbl_mul_tarjetas where des_grupo=?","G1"));
			assertEquals(2,contar("select count(*) from tbl_mul_logtarjetas where des_grupo=? and accion='Alta' and usuario=?","G1","usuario"));
		}
		
		@Test
		public void reglasTarjetas() throws Exception
		{
			masivas.CargaMasivaTarjeta("G2","usuario",lineas("4111110000000001,Otro grupo"));
			
			// The card is already in G2, yet loading it into G1 is rejected, so the check spans
			// every group. Both 15-digit numbers fail, and the one with an unknown bin is reported
			// for its bin.
			assertEquals("00    Tarjeta ya agregada:4111110000000001    Tarjeta con Bin Incorrecto:5000000000000001"
					+"    Tarjeta no valida:411111000000001    Tarjeta con Bin Incorrecto:500000000000001",
					masivas.CargaMasivaTarjeta("G1","usuario",lineas("4111110000000001,Ya\n5000000000000001,Bin\n411111000000001,Corta\n500000000000001,Corta")));
			// Every line of that load was rejected, so none of them reaches G1.
			assertEquals(0,contar("select count(*) from tbl_mul_tarjetas where des_grupo=?","G1"));
		}
		
		@Test
		public void eliminaTarjetas() throws Exception
		{
			masivas.CargaMasivaTarjeta("G1","usuario",lineas("4111110000000001,Uno"));
			masivas.CargaMasivaTarjeta("G2","usuario",lineas("4111110000000002,Dos"));
			
			// Both keys are listed, but only the one in G1 is removed; the G2 card stays.
			assertEquals("00",masivas.EliminaTodosTarjetas("G1","usuario",tabla("4111110000000001","4111110000000002")));
			assertEquals(0,contar("select count(*) from tbl_mul_tarjetas where des_grupo=?","G1"));
			assertEquals(1,contar("select count(*) from tbl_mul_tarjetas where des_grupo=?","G2"));
			// The logged description is the one from column 2 of the table, not the one used at
			// load time.
			assertEquals(2,contar("select count(*) from tbl_mul_logtarjetas where accion='Baja' and description=?","Descripcion"));
		}
		
		@Test
		public void cargaComercios() throws Exception
		{
			assertEquals("00",masivas.CargaMasivaComercios("G1","usuario",lineas("1234567,Tienda Centro\n7654321,Tienda Norte")));
			assertEquals(1,contar("select count(*) from tbl_mul_comercios where des_grupo=? and num_afiliacion=? and description=?","G1","1234567","Tienda Centro"));
			assertEquals(2,contar("select count(*) from tbl_mul_comercios"));
			assertEquals(2,contar("select count(*) from tbl_mul_logcomercios where des_grupo=? and accion='Alta'","G1"));
		}
		
		@Test
		public void eliminaComercios() throws Exception
		{
			masivas.CargaMasivaComercios("G1","usuario",lineas("1234567,Uno\n7654321,Dos"));
			// The stub keeps a separate set for each group, so the same merchant number is
			// accepted again for G2.
			masivas.CargaMasivaComercios("G2","usuario",lineas("1234567,Uno"));
			
			assertEquals("00",masivas.EliminaTodosComercios("G1","usuario",tabla("1234567","7654321")));
			assertEquals(0,contar("select count(*) from tbl_mul_comercios where des_grupo=?","G1"));
			assertEquals(1,contar("select count(*) from tbl_mul_comercios where des_grupo=?","G2"));
			assertEquals(2,contar("select count(*) from tbl_mul_logcomercios where des_grupo=? and accion='Baja'","G1"));
		}
		
		@Test
		public void cargaGiros() throws Exception
		{
			// A 3-digit key is reported as "giro no valida", and the lines after it are still
			// loaded.
			assertEquals("00    giro no valida:123",masivas.CargaMasivaGiros("G1","usuario",lineas("5411,Abarrotes\n123,Corto\n5812,Restaurantes")));
			assertEquals(2,contar("select count(*) from tbl_mul_giros where des_grupo=?","G1"));
			assertEquals(2,contar("select count(*) from tbl_mul_loggiros where des_grupo=? and accion='Alta'","G1"));
			
			// una descripcion mas larga que la columna hace fallar el insert, y el error llega al llamador
			assertThrows(Exception.class,() -> masivas.CargaMasivaGiros("G1","usuario",lineas("5999,"+larga)));
		}
		
		@Test
		public void eliminaGiros() throws Exception
		{
			masivas.CargaMasivaGiros("G1","usuario",lineas("5411,Abarrotes\n5812,Restaurantes"));
			
			assertEquals("00",masivas.EliminaTodosGiros("G1","usuario",tabla("5411","5812")));
			assertEquals(0,contar("select count(*) from tbl_mul_giros"));
			assertEquals(2,contar("select count(*) from tbl_mul_loggiros where des_grupo=? and accion='Baja'","G1"));
			
			masivas.CargaMasivaGiros("G1","usuario",lineas("5999,Otro"));
			String[][] tabla=tabla("5999");
			// Only an element is replaced, so the local stays effectively final and the lambda can
			// capture it.
			tabla[0][2]=larga;
			assertThrows(Exception.class,() -> masivas.EliminaTodosGiros("G1","usuario",tabla));
		}
		
		@Test
		public void rechazosDelServidor() throws Exception
		{
			masivas.CargaMasivaComercios("G1","usuario",lineas("1234567,Uno"));
			
			// The stub answers 05 to the repeated Add, so the expected result carries that code
			// and neither a second row nor a second log entry appears.
			assertEquals(" No se cargaron todos los comercios, Error con Servidor Tandem:05",masivas.CargaMasivaComercios("G1","usuario",lineas("1234567,Otra vez")));
			assertEquals(1,contar("select count(*) from tbl_mul_comercios"));
			assertEquals(1,contar("select count(*) from tbl_mul_logcomercios"));
			
			// 5411 was never added, so the stub answers 14 to the Del.
			assertEquals(" No se eliminaron todos los giros, Error con Servidor Tandem:14",masivas.EliminaTodosGiros("G1","usuario",tabla("5411")));
			assertEquals(0,contar("select count(*) from tbl_mul_loggiros"));
		}
		
		@Test
		public void sinServidor() throws Exception
		{
			servidor.close();
			
			// With no server listening, the merchant jobs report the failure in their returned
			// text, while the business-line jobs throw.
			assertNotEquals("00",masivas.CargaMasivaComercios("G1","usuario",lineas("1234567,Uno")));
			assertNotEquals("00",masivas.EliminaTodosComercios("G1","usuario",tabla("1234567")));
			assertThrows(Exception.class,() -> masivas.CargaMasivaGiros("G1","usuario",lineas("5411,Abarrotes")));
			assertThrows(Exception.class,() -> masivas.EliminaTodosGiros("G1","usuario",tabla("5411")));
			assertEquals(0,contar("select count(*) from tbl_mul_logcomercios"));
		}
		
		private BufferedReader lineas(String texto)
		{
			return new BufferedReader(new StringReader(texto));
		}
		
		// Tabla como la arma el llamador: columna 1 la clave, columna 2 la descripcion, y un renglon con null al final
		private String[][] tabla(String... claves)
		{
			// For example, tabla("5411","5812") gives {"0","5411","Descripcion"},
			// {"1","5812","Descripcion"} and a last row {null,null,null}.
			String[][] tabla=new String[claves.length+1][3];
			for(int i=0;i<claves.length;i++)
				tabla[i]=new String[]{String.valueOf(i),claves[i],"Descripcion"};
			return tabla;
		}
		
		private void ejecutar(String sql,String... valores) throws Exception
		{
			try(Connection conn=((DataSource)new InitialContext().lookup("jdbc/MUL")).getConnection();PreparedStatement ps=conn.prepareStatement(sql))
			{
				for(int i=0;i<valores.length;i++)
					ps.setString(i+1,valores[i]);
				ps.execute();
			}
		}
		
		private int contar(String sql,String... valores) throws Exception
		{
			try(Connection conn=((DataSource)new InitialContext().lookup("jdbc/MUL")).getConnection();PreparedStatement ps=conn.prepareStatement(sql))
			{
				for(int i=0;i<valores.length;i++)
					ps.setString(i+1,valores[i]);
				ResultSet rs=ps.executeQuery();
				// Only count queries are passed here, so the single row is read without checking
				// next's result.
				rs.next();
				return rs.getInt(1);
			}
		}
}

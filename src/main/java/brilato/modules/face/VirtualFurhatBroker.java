/*
 * Serves the virtual face messages over a TCP server socket. start opens the port, registers a
 * shutdown hook that closes it, and runs a background thread that accepts connections and wraps
 * each in a Client. send writes one message to every client and drops those whose write fails. The
 * client list is guarded by the broker's monitor, which both the accept thread and send take.
 */
package brilato.modules.face;

import brilato.util.CommonUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class VirtualFurhatBroker {

  public static final int PORT = 8082;
  private static Logger logger = CommonUtils.getLogger(VirtualFurhatBroker.class);


  public static final Object CLIENT_LOCK = new Object();
  private ServerSocket socket;
  private List<Client> clients = new ArrayList<>();

  public VirtualFurhatBroker() {
  }

  public void start() {
    try {
      logger.debug("VirtualFurhatBrokerServer running at http://{}:{}/", InetAddress.getLocalHost().getHostAddress(), PORT);
      // A bind failure is logged and the accept thread never starts, so send later finds no
      // clients.
      this.socket = new ServerSocket(PORT, 100);
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        try {
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }));
      new Thread(() -> {
        // Closing the socket, as the shutdown hook does, makes accept throw SocketException and
        // ends this loop.
        while (!socket.isClosed()) {
          try {
            Socket connection = socket.accept();
            Client client = new Client(connection);
            // Under the lock that send holds while it goes through the list.
            synchronized (VirtualFurhatBroker.this) {
              clients.add(client);
              logger.debug("New client. Total = {}", clients.size());
            }
          } catch (SocketException socketClosed) {
            logger.debug("Socket closed during read");
          } catch (IOException e) {
            e.printStackTrace();
          }

        }
      }, "VirtualFurhatBroker").start();
    } catch (BindException bind){
      logger.error("Unable to start the VirtualFurhatBroker on port {}. Please ensure no other instances of the software are running or release this port.", PORT);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public synchronized void send(byte[] message) {
    // Failed clients are collected and removed after the loop, since removing them during the
    // for-each would throw ConcurrentModificationException.
    List<Client> lostClients = new ArrayList<>();
    for (Client client : clients) {
      try {
        client.sendBytes(message);
      } catch (IOException e) {
        lostClients.add(client);
        try {
          client.getSocket().close();
        } catch (IOException closeFailed) {
          logger.debug("Could not close a lost client's socket", closeFailed);
        }
      }
    }
    if (!lostClients.isEmpty()) {
      clients.removeAll(lostClients);
      String noun = lostClients.size() == 1 ? "client" : "clients";
      logger.debug("Lost {} {}. Connected clients = {}", lostClients.size(), noun, clients.size());
    }
  }
  
  public class Client {

    private Socket socket;
    private DataOutputStream outStream;

    public Client(Socket socket) throws IOException {
      this.socket = socket;
      try {
        outStream = new DataOutputStream(socket.getOutputStream());
      } catch (IOException e) {
        logger.debug("Client from {} failed to connect. {}", socket.getInetAddress().getHostAddress(), e.getLocalizedMessage());
        // Rethrown so the accept loop catches it and never registers the client.
        throw e;
      }
    }

    /**
     * Synchronized on the client so writes to one client run one at a time.
     */
    public synchronized void sendBytes(byte[] bytes) throws IOException {
      outStream.write(bytes);
    }

    public Socket getSocket() {
      return socket;
    }
  }
}

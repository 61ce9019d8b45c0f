/*
 * Gives callers a blocking-style SSL client. A java.nio SocketChannel opens the TCP connection,
 * its native descriptor is read by reflection, and SslApi builds and runs the SSL session on that
 * descriptor. After the handshake the channel is made non-blocking and registered with a Selector
 * for OP_READ, and sslRecv waits on that selector before draining the SSL layer. Results carry
 * socketFd, and releaseResource closes the channel and selector, then shuts down and frees the SSL
 * context.
 */
package com.zentafen.smf.api.ssl;

import com.zentafen.smf.api.certmgr.CertMgrClient;
import com.zentafen.smf.constant.ErrorCode;
import com.zentafen.smf.exception.SmfException;
import com.zentafen.smf.model.response.ssl.SslResponse;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * <ul>
 * <li>业务描述：封装SSL操作的方法</li>
 * </ul>
 * 
 */
public class SslClient {
	/**
	 * Every public method goes through this one instance, so its ctx and sctx are shared by all
	 * calls on this client.
	 */
	private final SslApi sslApi = new SslApi();
	/** SocketChannel客户端 */
	private SocketChannel ssc;
	/**
	 * 功能描述：构造结构体，新建SocketChannel 和Selector
	 * 所需参数：CertMgrClient对象 返回类型：
	 * 异常类型：RuntimeException
	 */
	public SslClient(CertMgrClient client) {
		try {
			// With a null client, init is skipped and the ctx stays unset.
			if (client != null) { // 初始化
				sslApi.init(client.getCtx());
			}
			ssc = SocketChannel.open();
			selector = Selector.open();
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	//产生事件的异步选择器
	private Selector selector;
	//新建socket的文件描述符
	private int socketFd;
	
	/**
	 * 功能描述：链接安全服务器
	 * 所需参数：serverAddr：服务端地址  serverPort：服务端端口 
	 * timeout:超时时长 useCertFlag:是否使用证书的标志
	 * 返回类型：SslResponse链接的响应结构体
	 * 异常类型：SmfException
	 */
	public SslResponse sslConnect(String serverAddr, int serverPort, int timeout, boolean useCertFlag)
			throws SmfException {
		SslResponse response;
		try {
			//采用java.nio.channels.SocketChannel进行Socket链接
			ssc.socket().connect(new InetSocketAddress(serverAddr, serverPort), timeout);
			socketFd = getSocketFd(ssc.socket());	//获取该socket的文件描述符
			response = sslApi.sslNew(useCertFlag);	//创建该socket的ctx（上下文）
			if (response.isSuccessful()) {				
				response = sslApi.sslConnectSynSocket(socketFd);	//链接该socket
				// Blocking mode is turned off only after the handshake because register needs a
				// non-blocking channel, and it otherwise throws IllegalBlockingModeException.
				// These two steps run whether or not sslConnectSynSocket succeeded.
				ssc.configureBlocking(false);	//设置为非阻塞模式
				ssc.register(selector, SelectionKey.OP_READ);	//注册该socket的读事件OP_READ,selector为事件选择器
			}
		} catch (Exception e) {
			// Any failure, including an unknown host or a reflection error from getSocketFd,
			// surfaces as SMF_SERVER_CONNECT_ERROR.
			throw ErrorCode.SMF_SERVER_CONNECT_ERROR.toException(e);
		}
		// When sslNew fails, its error response is still returned with the descriptor set, without
		// an exception.
		response.setSocket(socketFd);
		return response;
	}
	
	
	/**
	 * 功能描述：获取Socket客户端的ip地址信息
	 * 所需参数：无
	 * 返回类型：SslResponse获取该客户端Ip的相应结构体
	 * 异常类型：无
	 */
	public SslResponse sslGetClientAddress() {
		SslResponse response =  sslApi.sslGetClientAddress();
		response.setSocket(socketFd);
		return response;
	}

	/**
	 * 功能描述：向服务端发送数据
	 * 所需参数：sendMsg 需要向服务端发送的字节数组
	 * 返回类型：SslResponse 发送结果的响应结构体
	 * 异常类型：无
	 */
	public SslResponse sslSend(byte[] sendMsg) {
		SslResponse response = sslApi.sslSend(sendMsg);
		response.setSocket(socketFd);
		return response;
	}
	
	
	/**
	 * 功能描述：接收服务端发送过来的信息
	 * 所需参数：timeout 接收的超时时长
	 * 返回类型：SslResponse 接收响应的结构体
	 * 异常类型：SmfException
	 */
	public SslResponse sslRecv(int timeout) throws SmfException {
		SslResponse response = new SslResponse();
		try {
			// select waits in milliseconds, and 0 waits until a key is ready. For example, with
			// timeout 3000 and no data for 3 seconds, it returns 0 and takes the timeout branch.
			if(this.selector.select(timeout) > 0){	//超时在规定时间内可以进行接收操作
				//不一定只有一个连接去读事件，所以需要获取SelectionKeys
				Iterator<SelectionKey> it = this.selector.selectedKeys().iterator();
				while(it.hasNext()){
					//一个SelectionKey代表一个连接
					SelectionKey key = it.next();
					if(key.isReadable()){				
						// 将读取的数据汇总到字节流中
						ByteArrayOutputStream os = new ByteArrayOutputStream();
						// One readable event may hold several SSL records, so reads repeat while
						// sslPending reports buffered data or sslRecv asks to read again. Each
						// chunk is appended, and only the last sslRecv response is kept for its
						// code.
						do {
							// 接收服务端发送过来的数据
							response = sslApi.sslRecv();
							if (response.getReceiveMsg() != null) {
								os.write(response.getReceiveMsg());
							}
							/*
							 * 根据接口返回的响应码判断是否还有数据可读取：
							 * sslPending返回值大于0或sslRecv返回2时继续读取
							 */
						} while (sslApi.sslPending().getCode() > 0 || response.getCode() == ErrorCode.SSL_ERROR_WANT_READ.getCode());

						if (os.size() > 0) {
							response.setReceiveMsg(os.toByteArray());
						}
					}
					// 处理完成后，清除掉本次的 SelectionKey
					it.remove();
				}
				
			}else{ //超时无法接收服务端数据
				response.setCode(ErrorCode.SMF_SERVER_RESPONSE_TIMEOUT.getCode());
				response.setMsg(ErrorCode.SMF_SERVER_RESPONSE_TIMEOUT.getMessage());
			}
		
			} catch (Exception e) {
				throw ErrorCode.SMF_SERVER_RESPONSE_TIMEOUT.toException(e);
			}

		// An unsuccessful result is thrown as an SmfException carrying its code and message rather
		// than returned.
		if (!response.isSuccessful()) {
			throw new SmfException(response.getCode(), response.getMsg());
		}

		response.setSocket(socketFd);
		return response;
	}
	
	/**
	 * 功能描述：释放资源，调用底层shutdown方法关闭SSL连接，调用底层Free方法释放创建时的上下文
	 * 所需参数：无 
	 * 返回类型：SslResponse 结构体
	 * 异常类型：无
	 */
	public SslResponse releaseResource(){
		
		try {
			// Closing the channel also cancels its selector registration; an IOException here is
			// only printed, so the SSL shutdown and free below still run.
			ssc.close();
			selector.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		SslResponse response = sslApi.sslShutdown();
		// sslFree runs even when shutdown fails; that failure is then returned.
		SslResponse freed = sslApi.sslFree();
		if (response.getCode() != 0){
			return response;
		}
		return freed;
	}

	/**
	 * 功能描述：获取socket
	 * 所需参数：无
	 * 返回类型：int socket
	 * 异常类型：无
	 */
	public int sslGetSocket() {
		return  socketFd;
	}

	/**
	 * 功能描述：根据java的反射机制，通过Socket对象的 impl-->getFileDescriptor()-->descriptor
	 * 获取文件描述符；impl为空时通过SocketChannel的getFDVal()获取
	 * 所需参数：Socket sc JDK下的Socket
	 * 返回类型：int socket ID
	 * 异常类型：RuntimeException
	 */
	private int getSocketFd(Socket sc) {
		int socketFd = 0;
		try {
			Field implField = Class.forName("java.net.Socket")
					.getDeclaredField("impl");
			implField.setAccessible(true);
			SocketImpl si = (SocketImpl) implField.get(sc);

			// When impl is null, or the socket belongs to a channel (whose impl holds no
			// descriptor), the descriptor comes from the channel's getFDVal instead.
			if (si != null && sc.getChannel() == null) {
				Method getFileDescriptorMethod = Class.forName(
						"java.net.SocketImpl").getDeclaredMethod(
						"getFileDescriptor");
				getFileDescriptorMethod.setAccessible(true);
				FileDescriptor fileDescriptor = (FileDescriptor) getFileDescriptorMethod
						.invoke(si);

				Field fd = fileDescriptor.getClass().getDeclaredField(
						"descriptor");
				fd.setAccessible(true);
				socketFd = (Integer) fd.get(fileDescriptor);
			} else {
				// Sockets from this class take this branch, since ssc.socket() belongs to a
				// channel and getChannel returns it.
				SocketChannel ssc = sc.getChannel();
				Method getFdValMethod = ssc.getClass().getDeclaredMethod(
						"getFDVal");
				getFdValMethod.setAccessible(true);
				socketFd = (Integer) getFdValMethod.invoke(ssc);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return socketFd;
	}
}

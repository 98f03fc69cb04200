/*
 * Keeps one TCP link to the laser in a lazily made singleton. connect runs on its own thread, ends
 * any previous channel, waits up to five seconds, then starts the status poller. Received chunks
 * arrive on one daemon event-loop thread in ClientHandler, which posts them and passes them to
 * dealESPMassage. That method works with preference flags shared with the screens: ending a jog's
 * light, unlocking on alarm, and gathering a multi-chunk SD listing into "currentFiles". Writes go
 * through sendMsgToServer from any thread.
 */
package evbenor.com.mkslaser.netty;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

import evbenor.com.mkslaser.Common.Constants;
import evbenor.com.mkslaser.Common.GcodeHelper;
import evbenor.com.mkslaser.Common.OnMessageRecieveListener;
import evbenor.com.mkslaser.Models.PrinterFiles;
import evbenor.com.mkslaser.Utils.PrefUtil;
import evbenor.com.mkslaser.Utils.ToolUtil;
import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.CharsetUtil;
import io.netty.util.concurrent.DefaultThreadFactory;

/**
 * Process-wide Wi-Fi link to the laser (raw text over TCP, port 23), the twin of BLEService.
 * Messages go to the most recently supplied Handler: 0 connecting, 6 connected, 7 failed or lost,
 * 2 every received chunk, then 4 (file-list chunk) or 5 (any other chunk), and 8 on "error:67".
 */
public class NettyClient {
    private static final String TAG = "NettyClient";
    private static NettyClient nettyClient;
    /**
     * Volatile because screens swap it from the main thread while the connect, poller and
     * event-loop threads read it.
     */
    private static volatile Handler handler;
    /**
     * Set by a jog chunk while light closing is asked, so M5 is sent only on an idle that follows
     * a jog.
     */
    private static boolean isJob = false;
    /**
     * Collects listing chunks until "[SD Free:" arrives; emptied after decoding or by
     * clearEspFileString.
     */
    private static String espFileString = "";
    /**
     * Created on the first connect and kept afterwards; its single thread is a daemon.
     */
    private EventLoopGroup group;
    private volatile Channel channel;
    private volatile boolean isConnect = false;
    /**
     * getStatus ends the poller when false; isBackground only pauses its sends.
     */
    private volatile boolean getStatus = true;
    private volatile boolean isBackground = false;
    /**
     * Guarded by this; true while a poller thread runs or is about to start.
     */
    private boolean polling = false;
    /**
     * Changed only on success, so after a failed attempt it still names the last host that
     * connected.
     */
    private volatile String host = "";

    public static synchronized NettyClient getInstance() {
        if (nettyClient == null) {
            nettyClient = new NettyClient();
        }
        return nettyClient;
    }

    /**
     * Like BLEService: every call retargets the messages to this Handler.
     */
    public static NettyClient getInstance(Handler sHandler) {
        // The field is static, so this handler replaces the one every earlier caller gave.
        handler = sHandler;
        return getInstance();
    }

    /**
     * Connects off the main thread, closing any earlier link first.
     */
    public void connect(final String address, final int port) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sendMessage(Constants.SOCKET_CONNECT, "connecting");
                // Ends any earlier link before the new attempt, so at most one channel is kept.
                close();
                String h = address == null ? "" : address.trim();
                // An empty host would resolve to this device itself, so it fails at once.
                if (!h.isEmpty()) {
                    Bootstrap bootstrap = new Bootstrap()
                            .group(group())
                            .channel(NioSocketChannel.class)
                            .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 5000)
                            .option(ChannelOption.TCP_NODELAY, true)
                            .handler(new ClientHandler());
                    // Blocks this worker thread, not the caller, until the connect succeeds, fails
                    // or passes the 5000 ms timeout.
                    ChannelFuture future = bootstrap.connect(h, port).awaitUninterruptibly();
                    if (future.isSuccess() && future.channel().isActive()) {
                        channel = future.channel();
                        host = h;
                        isConnect = true;
                        sendMessage(Constants.SOCKET_CONNECT_SUCCESS, "onSuccess");
                        // Started after isConnect is true, otherwise keepPolling would stop the
                        // poller at once.
                        getStatusThead();
                        return;
                    }
                    Log.d(TAG, "connect failed: " + future.cause());
                }
                isConnect = false;
                // Shares code 7 with a lost link; "onFail" and "lost" tell them apart.
                sendMessage(Constants.SOCKET_CONNECT_FAIL, "onFail");
            }
        }).start();
    }

    /**
     * Synchronized so racing connect threads share one group.
     */
    private synchronized EventLoopGroup group() {
        if (group == null) {
            group = new NioEventLoopGroup(1, new DefaultThreadFactory("netty-client", true));
        }
        return group;
    }

    // Closing on purpose: the channel is forgotten first, so no "lost" message follows.
    private void close() {
        Channel ch = channel;
        channel = null;
        isConnect = false;
        if (ch != null) {
            ch.close().awaitUninterruptibly();
        }
    }

    public boolean getConnectStatus() {
        return isConnect;
    }

    public String getHost() {
        return host;
    }

    /**
     * Writes the bytes as they are. The listener, if any, hears onRecieve(1, length) once the write
     * is done, or onRecieve(0, length) when it failed or there is no link.
     */
    public void sendMsgToServer(final byte[] data, final OnMessageRecieveListener listener) {
        // Read once into a local because another thread may null the field between the check and
        // the write.
        Channel ch = channel;
        if (ch == null || !isConnect) {
            if (listener != null) {
                // data must not be null, since its length is read on both paths.
                listener.onRecieve(0, data.length);
            }
            return;
        }
        // copiedBuffer copies the array, so the caller may reuse it; the listener runs on the
        // event-loop thread.
        ch.writeAndFlush(Unpooled.copiedBuffer(data)).addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture future) {
                if (listener != null) {
                    listener.onRecieve(future.isSuccess() ? 1 : 0, data.length);
                }
            }
        });
    }

    public void setGetStatus(boolean getStatus) {
        this.getStatus = getStatus;
    }

    public void setIsBackground(boolean isBackground) {
        this.isBackground = isBackground;
    }

    public void clearEspFileString() {
        espFileString = "";
    }

    /**
     * Sends "?" once a second while connected and enabled (skipped while the app is in the
     * background). Only one such poller runs at a time.
     */
    public void getStatusThead() {
        // The check and keepPolling's flag update happen under one lock, so two calls cannot both
        // start a poller.
        synchronized (this) {
            if (polling || !keepPolling()) {
                return;
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The flags are re-read on each pass. Once the link drops or getStatus is
                    // false, the loop ends with polling false, so a later getStatusThead can start
                    // it again.
                    while (keepPolling()) {
                        if (!isBackground) {
                            sendMsgToServer("?".getBytes(), null);
                        }
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    synchronized (NettyClient.this) {
                        // An interrupt also ends the loop, so the flag is reset here too.
                        polling = false;
                    }
                }
            }
        }).start();
    }

    private synchronized boolean keepPolling() {
        polling = isConnect && getStatus;
        return polling;
    }

    /**
     * Sends "?" n times, 500 ms apart.
     */
    public void getStatusTheadIsclosingLight(final int n) {
        // Runs apart from the poller and sends even in the background; with no link each send
        // fails quietly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 0; i < n; i++) {
                        sendMsgToServer("?".getBytes(), null);
                        Thread.sleep(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private static void sendMessage(int what, Object obj) {
        Handler h = handler;
        if (h != null) {
            Message msg = Message.obtain(h, what, obj);
            h.sendMessage(msg);
        }
    }

    /**
     * One received chunk, handled as BLEService.dealESPMassage does; status reports also refresh
     * Constants.currentLaserInfo before the chunk is posted.
     */
    private void dealESPMassage(String message) {
        String lower = message.toLowerCase();
        // Posted as 8 in addition to the 4 or 5 below.
        if (lower.contains("error:67")) {
            sendMessage(8, message);
        }
        // When one chunk holds both words, jog wins. An idle after a jog sends M5 once and clears
        // both flags.
        if (lower.contains("jog") && PrefUtil.getInstance().get("isclosingLight", false)) {
            isJob = true;
        } else if (lower.contains("idle") && PrefUtil.getInstance().get("isclosingLight", false) && isJob) {
            sendMsgToServer("M5\n".getBytes(), null);
            PrefUtil.getInstance().put("isclosingLight", false);
            isJob = false;
        }
        // A chunk may hold several lines; each bracketed one replaces the global LaserInfo, so the
        // last report in the chunk wins.
        for (String line : message.split("\n")) {
            if (line.contains("<") && line.contains(">")) {
                Constants.currentLaserInfo = ToolUtil.getLaserInfoFromString(line.trim());
                // "$X" is sent again for every alarm report received.
                if (line.split("\\|")[0].toLowerCase().contains("alarm")) {
                    sendMsgToServer("$X\n".getBytes(), null);
                }
            }
        }
        if (PrefUtil.getInstance().get("isgettingFiles", false)) {
            espFileString += message;
            // These replies end the gathering without decoding, and the buffer keeps its text.
            if (espFileString.contains("error 120") || espFileString.contains("error:60") || espFileString.contains("No SD Card")) {
                PrefUtil.getInstance().put("isgettingFiles", false);
            }
            if (espFileString.contains("[SD Free:")) {
                PrefUtil.getInstance().put("isgettingFiles", false);
                dealFliesList(GcodeHelper.decodeFileListForESP(espFileString));
                espFileString = "";
            }
            sendMessage(4, message);
        } else {
            sendMessage(5, message);
            // Any non-listing chunk containing "ok", in any case, is saved whole as "ReturnValue".
            if (lower.contains("ok")) {
                PrefUtil.getInstance().put("ReturnValue", message);
            }
        }
    }

    // The ".nc" names, each followed by "#$", into "currentFiles".
    private void dealFliesList(List<PrinterFiles> files) {
        String fileList = "";
        for (PrinterFiles file : files) {
            if (file.getFileName().toLowerCase().endsWith(".nc")) {
                // "a.nc", "B.NC" and "c.txt" give "a.nc#$B.NC#$"; an empty list stores "".
                fileList += file.getFileName() + "#$";
            }
        }
        PrefUtil.getInstance().put("currentFiles", fileList);
    }

    private class ClientHandler extends SimpleChannelInboundHandler<ByteBuf> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf buf) {
            // A chunk is whatever TCP delivered at once, so one reply or line may arrive over
            // several calls.
            String message = buf.toString(CharsetUtil.UTF_8);
            Log.d(TAG, "received: " + message);
            // Code 2 is posted before dealESPMassage, so the raw chunk comes ahead of its 4 or 5
            // message.
            sendMessage(Constants.SOCKET_RECEIVE, message);
            dealESPMassage(message);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            // Only the current link going down counts as lost.
            if (ctx.channel() == channel) {
                channel = null;
                isConnect = false;
                sendMessage(Constants.SOCKET_CONNECT_FAIL, "lost");
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            Log.d(TAG, "link error: " + cause);
            // Closing leads to channelInactive, which posts "lost" if this is the current link.
            ctx.close();
        }
    }
}

/*
 * A dialog that lets the device either host a TCP server (master) or join one by IP address
 * (slave), and shows the connection status and a list of connected client addresses. onCreateView
 * inflates the layout and rebuilds the buttons and lists from the connection state kept in fields
 * of the `main` object: a mode flag (0 idle, 1 server, 2 slave), the server and client sockets,
 * and the socket and address lists. It then fills in the Wi-Fi address and wires up the buttons.
 * Blocking network work runs on background threads, which write state back to `main` and post view
 * updates through runOnUiThread only while the dialog is attached. Only the close and disconnect
 * buttons close sockets and reset the flag to 0.
 */
package com.ixvivik.kd.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.main.kdtesla.R;
import com.ixvivik.kd.MainActivity;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

// 데이터 공유 dialogfragment
public class ShareExperimentDialog extends DialogFragment {

    /**
     * Root of the inflated layout; onViewCreated casts it to ScrollView, so the layout's root
     * element must be one.
     */
    private View myView;
    private LinearLayout slave_layout, master_layout;
    private Button bt_server_create, bt_server_close, bt_slave;
    public Button bt_server_connect, bt_server_disconnect, bt_master;
    private TextView ip_server_text, ip_server_text2, ip_connect1;
    public TextView check_tv;
    private EditText ip_connect2;
    private ListView listview_devices;
    /**
     * Listening socket, also stored in main.main_serversocket so that a recreated dialog can pick
     * it up again and close it.
     */
    private ServerSocket serversocket;                          // server socket
    /**
     * Connection to a master while in slave mode, mirrored in main.main_client_socket.
     */
    public Socket client_socket;                            // client socket
    /**
     * The accept loop may replace this reference with main's list, after which both names point at
     * one shared list.
     */
    public ArrayList<Socket> socket_list = new ArrayList<>();   // 서버에 연결된 client socket들 리스트
    /**
     * Backing list of the adapter; in server mode it becomes main's own list reference, so
     * additions here show up in both.
     */
    public ArrayList<String> devices_list = new ArrayList<>();  // 서버에 연결된 디바이스 주소 리스트 (listview에 출력)
    public ArrayAdapter adapter;
    /**
     * Parsed with Integer.parseInt both when creating the server and when connecting, so master
     * and slave use the same port.
     */
    private final String port = "9999";
    /**
     * Upper bound on accept() calls per server-creation click; failed attempts count too, so at
     * most six clients join per server.
     */
    private int accept_count_MAX = 6;
    /**
     * Holds the connection state that outlives this dialog; every mode change and socket made here
     * is written back to its fields.
     */
    MainActivity main = new MainActivity();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i("ProgramAbout", "onCreateView");
        myView = inflater.inflate(R.layout.pragment_share_experiment, container, false);

        // view setting
        slave_layout = (LinearLayout) myView.findViewById(R.id.slave_layout);
        master_layout = (LinearLayout) myView.findViewById(R.id.master_layout);
        bt_server_create = (Button) myView.findViewById(R.id.bt_server_create);
        bt_server_connect = (Button) myView.findViewById(R.id.bt_server_connect);
        bt_server_close = (Button) myView.findViewById(R.id.bt_server_close);
        bt_server_disconnect = (Button) myView.findViewById(R.id.bt_server_disconnect);
        bt_slave = (Button) myView.findViewById(R.id.bt_slave);
        bt_master = (Button) myView.findViewById(R.id.bt_master);
        ip_server_text = (TextView) myView.findViewById(R.id.ip_server_text);
        ip_server_text2 = (TextView) myView.findViewById(R.id.ip_server_text2);
        ip_connect1 = (TextView) myView.findViewById(R.id.ip_connect1);
        ip_connect2 = (EditText) myView.findViewById(R.id.ip_connect2);
        ip_connect2.setTextColor(Color.parseColor("#1DDB16"));
        check_tv = (TextView) myView.findViewById(R.id.check_tv);

        // 다른 화면 갔다가 왔을때 서버,슬레이브 상태에 따라 화면 재구성
        if (main.main_master_slave_check == 1) {    // server
            // Server already running: creation and slave mode are locked, and only closing is
            // offered.
            bt_server_create.setEnabled(false);
            bt_slave.setEnabled(false);
            slave_layout.setVisibility(View.GONE);
            serversocket = main.main_serversocket;
            bt_server_close.setEnabled(true);
            check_tv.setText(R.string.server_running);
            // Copies only non-null sockets, so socket_list can end up shorter than main's list;
            // the size check in the accept loop then swaps in main's list.
            for (int i = 0; i < main.main_socket_list.size(); i++) {
                if (main.main_socket_list.get(i) != null) {
                    socket_list.add(main.main_socket_list.get(i));
                }
            }
            devices_list = main.main_devices_list;
        }

        if (main.main_master_slave_check == 2) {    // slave
            // Already connected as a slave: reuse the stored connection and offer only disconnect.
            bt_server_connect.setEnabled(false);
            bt_master.setEnabled(false);
            client_socket = main.main_client_socket;
            master_layout.setVisibility(View.GONE);
            bt_server_disconnect.setEnabled(true);
            check_tv.setText(R.string.connected_to_server);
        }

        // 초기 상태
        if (main.main_master_slave_check == 0) {
            // Idle: the master panel shows by default, and the slave panel stays hidden until its
            // button is tapped.
            slave_layout.setVisibility(View.GONE);
            check_tv.setText(R.string.waiting);
        }

        // server에 연결된 디바이스 정보 이용해 adapter 생성
        adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, devices_list);
        // ListView에 adapter 연결
        listview_devices = (ListView) myView.findViewById(R.id.listview_devices);
        listview_devices.setAdapter(adapter);

        // ip set
        try {
            String ip = getLocalIpAddress();
            int hostStart = ip.lastIndexOf(".") + 1;

            String ip_server = ip.substring(0, hostStart);
            String ip_server2 = ip.substring(hostStart);
            ip_server_text.setText(ip_server);
            ip_server_text2.setText(ip_server2);
            ip_server_text2.setTextColor(Color.parseColor("#1DDB16"));
            // Prefills the connect prefix with this device's subnet, so the user types only the
            // last part into ip_connect2, e.g. "23" to reach 192.168.0.23.
            ip_connect1.setText(ip_server);
        } catch (UnknownHostException e) {
            Log.d( "sjh", "ip receive error" );
            e.printStackTrace();
        }

        // 버튼 동작 function

        // server 생성 버튼
        Button bt_server_create = (Button) myView.findViewById(R.id.bt_server_create);
        bt_server_create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ServerSocket creation and accept() block, so both run off the UI thread.
                Thread st = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Throws IOException if the port cannot be bound (for example, when
                            // already in use); the error is then shown and the thread ends without
                            // accepting.
                            serversocket = new ServerSocket( Integer.parseInt(port) );
                            main.main_serversocket = serversocket;
                            // The mode flag is set only after the socket exists, so a failed bind
                            // leaves the previous mode in place.
                            main.main_master_slave_check = 1;   // 서버
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bt_server_create.setEnabled(false);
                                    bt_slave.setEnabled(false);
                                    bt_server_close.setEnabled(true);
                                    check_tv.setText(R.string.created_server);
                                }
                            });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    check_tv.setText( "server create error" );
                                }
                            });
                            // No server, so no client to accept.
                            return;
                        }
                        /* 클라이언트 accept (실패한 시도도 횟수에 포함) */
                        int attempts = 0;
                        // Runs accept_count_MAX times in total, counting successes and failures;
                        // after that, no further clients are accepted on this server.
                        while (attempts < accept_count_MAX) {
                            try {
                                // Blocks until a client connects; once the server socket is
                                // closed, it throws at once, and each throw still uses up an
                                // attempt.
                                final Socket socket = serversocket.accept();
                                // If the lists have diverged (as after the filtered copy on
                                // re-entry), main's list is adopted, so the new socket is added
                                // where main reads it.
                                if (main.main_socket_list.size() != socket_list.size()) {
                                    socket_list = main.main_socket_list;
                                }
                                socket_list.add(socket);    // main에서 받을때 받은 socket이 client연결 끊음 메세지 받을 경우 끊어야 될 socket 선정하기 위해
                                main.main_socket_list = socket_list;
                                devices_list.add(socket.getInetAddress().toString());
                                main.main_devices_list = devices_list;
                                // The lists are updated even while detached; only the view refresh
                                // is skipped, and the next onCreateView shows the new entries.
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyDataSetChanged();
                                            check_tv.setText( socket.getInetAddress().toString() + " " + getText(R.string.client_connected) );
                                        }
                                    });
                                }
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            attempts += 1;
                        }
                    }
                });
                st.start();
            }
        });

        // master mode 버튼
        Button bt_master = (Button) myView.findViewById(R.id.bt_master);
        // Only switches which panel is visible; no network work happens here.
        bt_master.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slave_layout.setVisibility(View.GONE);
                master_layout.setVisibility(View.VISIBLE);
            }
        });

        // slave mode 버튼
        Button bt_slave = (Button) myView.findViewById(R.id.bt_slave);
        bt_slave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slave_layout.setVisibility(View.VISIBLE);
                master_layout.setVisibility(View.GONE);
            }
        });

        // cancel 버튼
        View btn_share_cancel = myView.findViewById(R.id.btn_share_cancel);
        btn_share_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing leaves every socket open, since they are still held by main.
                dismiss();
            }
        });

        // server 종료 버튼(서버 종료 버튼 누를때만 서버 종료, fragment만 바뀔 때는 서버 유지)
        Button bt_server_close = (Button) myView.findViewById(R.id.bt_server_close);
        bt_server_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing unless a server was created here or restored from main.
                if (serversocket != null) {
                    try {
                        // Calls main.share_send with null and 10 before shutting down, then pauses
                        // one second; this and the closes below run on the UI thread.
                        main.share_send(null, 10);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Closes both the field and main's copy, which normally refer to the same
                        // socket; closing also makes the pending accept() throw.
                        serversocket.close();
                        main.main_serversocket.close();
                        check_tv.setText(R.string.server_shut_down);
                        Log.d( "sjh", "서버 정상종료" );
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.e("sjh", "서버 종료 에러", e);
                        check_tv.setText(R.string.failed_to_shut_down_the_server);
                    }
                    // These resets run whether or not closing succeeded, so the screen always
                    // returns to idle.
                    main.main_master_slave_check = 0;
                    socket_list.clear();
                    main.main_socket_list.clear();
                    devices_list.clear();
                    main.main_devices_list.clear();
                    adapter.notifyDataSetChanged();
                    bt_server_create.setEnabled(true);
                    bt_slave.setEnabled(true);
                    bt_server_close.setEnabled(false);
                }
            }
        });

        // slave mode 연결해제 버튼
        Button bt_server_disconnect = (Button) myView.findViewById(R.id.bt_server_disconnect);
        bt_server_disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (client_socket != null) {
                    // Writing to the socket is network work, which the UI thread may not do.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            int result;
                            try {
                                String disconnect_ip = "close:/" + getLocalIpAddress();
                                byte[] disconnect = disconnect_ip.getBytes();
                                client_socket.getOutputStream().write( disconnect );
                                client_socket.close();
                                main.main_client_socket.close();
                                Log.d( "sjh", "서버 연결종료");
                                result = R.string.server_connection_terminated;
                            } catch (IOException e) {
                                e.printStackTrace();
                                Log.e( "sjh", "서버 연결종료 에러", e);
                                result = R.string.server_disconnect_failed;
                            }
                            // Copied into a final local so that the anonymous Runnable can capture
                            // it.
                            final int text = result;
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    check_tv.setText(text);
                                }
                            });
                        }
                    }).start();
                    // Runs on the UI thread right after the thread starts, before the write
                    // completes and regardless of its outcome.
                    main.main_master_slave_check = 0;
                    bt_server_connect.setEnabled(true);
                    bt_master.setEnabled(true);
                    bt_server_disconnect.setEnabled(false);
                }
            }
        });

        // slave mode 서버 연결 버튼
        Button bt_server_connect = (Button) myView.findViewById(R.id.bt_server_connect);
        bt_server_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread st = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //클라이언트 객체 생성, 서버에 연결 시킴
                            client_socket = new Socket(ip_connect1.getText() + ip_connect2.getText().toString(), Integer.parseInt(port));
                            main.main_client_socket = client_socket;
                            main.main_master_slave_check = 2; // 클라이언트
                            String connect = "create:/" + getLocalIpAddress();
                            byte[] create = connect.getBytes();
                            client_socket.getOutputStream().write( create );
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    bt_server_connect.setEnabled(false);
                                    bt_master.setEnabled(false);
                                    bt_server_disconnect.setEnabled(true);
                                    check_tv.setText(R.string.connected_to_server);
                                }
                            });
                        } catch (Exception e) {
                            //에러발생 실행
                            Log.e( "sjh", "C: server connect error", e );
                            // Any failure shows the same message. If the Socket constructor fails,
                            // the flag is unchanged; if only the write fails, the flag is already
                            // 2 and main holds the socket.
                            if (getActivity() != null) getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    check_tv.setText( R.string.no_server_was_created );
                                }
                            });
                        }
                    }
                });
                st.start();
            }
        });
        return myView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Invalidates the scroll view and refreshes its drawable state once the view exists.
        Log.i( "ShareexperimentFragment", "onViewCreated" );
        super.onViewCreated( view, savedInstanceState );
        ((ScrollView)myView).invalidate();
        ((ScrollView)myView).refreshDrawableState();
    }

    // wifi ip 주소 반환 (WifiInfo의 int 값은 little-endian)
    private String getLocalIpAddress() throws UnknownHostException  {
        // Needs an attached activity, since getActivity() supplies the context for the Wi-Fi
        // service.
        WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
        byte[] ipByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipAddress).array();
        return InetAddress.getByAddress(ipByteArray).getHostAddress();
    }

    // slave mode 일 때 슬레이브 받으면 dialog fragment listview 업데이트
    public void refresh_devices_list(String address, boolean joined) {
        // This does nothing while the dialog is detached. Otherwise it rebinds a fresh adapter
        // over devices_list. When joined is false, a disconnect message is shown; when true, a
        // connect message is shown.
        if (getActivity() != null) {
            // A new adapter over devices_list makes the list view show that list's current
            // contents, including entries added by other code.
            adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, devices_list);
            // ListView에 adapter 연결
            listview_devices.setAdapter(adapter);
            if (joined == false) {    // 서버에서 연결 종료
                check_tv.setText(address + getText(R.string.server_connection_terminated));
            }
            else {      // 서버에서 접속
                check_tv.setText(address + getText(R.string.connected_to_server));
            }
        }
    }
}

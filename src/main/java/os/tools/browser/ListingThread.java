package os.tools.browser;

import java.util.List;

//****************************************************************************
//* Esta tarea se ejecuta en otro hilo y con ella se consigue ir dibujando la
//* lista de elementos sobre un modelo rapido (icono generico + nombre) y a
//* partir de esos datos generar los iconos correspondientes a su tipomime 
//* atendido por la clase vecina filerootAdapter
//*
//* En repetidas ocasiones el mime del elemento no se ha podido determinar con
//* facilidad asi que se le determina acudiendo a varios motivos o tratando de
//* chequear el archivo como el elemento que deberia ser. Este proceso puede
//* consumir bastantes recursos de forma temporal por lo que es necesario
//* usar un thread de bajo perfil
//****************************************************************************
class ListingThread extends Thread {
	final filerootAdapter adapter;
	final List objects;
	
	ListingThread(filerootAdapter adapter, List objects) {
		super();
		this.adapter = adapter;
		this.objects = objects;
	}
	
	@Override
	public void run() {
    	// Leemos desde ultimo a primero porque leer el ultimo pronto permitira refrescar
    	// todos los iconos y se supone que al llegar al primero los ultimos ya tienen algo
    	// mejor calidad.
    	for (int i = objects.size() - 1; i >= 0; i--) {
        	Fileroot objeto = (Fileroot) objects.get(i);
    		adapter.requestItemMime(objeto);
    	}
    	adapter.atenderPeticionesItem();
    }
}// fin class ListingThread
